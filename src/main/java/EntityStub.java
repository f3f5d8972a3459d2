import java.util.Date;
import java.util.Vector;

/**
 * An entity, together with its place in a tree of entities.
 *
 */
public final class EntityStub {

	/** The entity */
	public Entity entity;

	/** The entity's major parent */
	public EntityStub parent = null;

	/**
	 * Position in a list where this entity appears
	 */
	public int position = -1;

	/**
	 * The entity's children, if any. A child is an instance of EntityStub.
	 */
	public Vector children = new Vector();

	/**
	 * The name of this entity.
	 */
	public String name = null;

	/**
	 * The description of this entity.
	 */
	public String description = null;

	private Vector tags = new Vector();
	public Date date = null;

	/** Constructs a new EntityStub containing the specified Entity object. */
	public EntityStub(Entity entity) {
		// A non-null entity is required because equals compares stubs by their entity.
		if (entity == null)
			throw new IllegalArgumentException("EntityStub.EntityStub");

		this.entity = entity;
	}

	/** Adds the specified entity to this collection. */
	public final void addChild(EntityStub child) {
		// Null children, children already listed (by entity equality) and this stub or its
		// ancestors are silently ignored; the last would form a cycle.
		if (child != null &&
				!children.contains(child) && !hasAncestor(child)) {

			children.addElement(child);
			// Only the parent link is set; call removeFromParent on the child first when moving
			// it, or it stays listed in its earlier parent.
			child.parent = this;
		}
	}

	/**
	 * Removes this entity from its parent, if any.
	 */
	public final void removeFromParent() {
		if (parent != null) {
			parent.children.removeElement(this);
			parent = null;
		}
	}

	/** Adds a tag unless it is empty or already present. */
	public final void addTag(String name) {
		// Check whether name is a valid tag
		if (name == null || name.length() <= 0)
			return;

		// Check whether this tag is already included
		if (tags.contains(name))
			return;

		tags.addElement(name);
	}

	/**
	 * Returns this entity's date, or its parent's date, if it has one.
	 */
	public final Date getDate() {
		// Walks up the parent chain; null when no stub on the chain has a date.
		if (date == null && parent != null)
			return parent.getDate();
		else
			return date;
	}

	/**
	 * Replaces the current description.
	 */
	public final void setDescription(String description, String language) {
		this.description = description;
	}

	/**
	 * Returns the result of comparing this object to another EntityStub.
	 *
	 * @param object The object to compare to.
	 * @return Whether the objects are equal.
	 */
	public final boolean equals(Object object) {
		// A null or non-EntityStub argument throws inside the try and ends as false; equal stubs
		// are those holding equal entities.
		try {
			EntityStub that = (EntityStub)object;
			return this.entity.equals(that.entity);
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Determines whether stub is this object or one of its ancestors.
	 *
	 * @param stub The object to search for in this object's ancestor list.
	 */
	private boolean hasAncestor(EntityStub stub) {
		// Identity, not equals, so a different stub for the same entity is not treated as an
		// ancestor.
		if (stub == this) return true;

		if (parent != null)
			return parent.hasAncestor(stub);

		return false;
	}

}
