package analysis.model;

/** What a coordinate model belongs to. */
public interface ModelOwner
{
}
