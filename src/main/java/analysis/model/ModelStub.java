/*
 * Declares an empty class with no members of its own.
 */
package analysis.model;

public class ModelStub
{
}
