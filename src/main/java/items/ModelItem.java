package items;

/** A figure of an analysis; it can be cloned into a copy of itself. */
public interface ModelItem extends Cloneable
{
}
