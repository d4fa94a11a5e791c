/*
 * Base node of a name-keyed metadata tree: a root, then a database schema, then tables, then
 * columns. Each node stores its name, its parent, a numeric object type and an ordered child list.
 * addChild links both directions, getChild looks a child up by name, and dump walks the subtree.
 * Subclasses supply the header text for dump.
 */
package com.zallador.ada.reptor.sqldata;

import java.util.ArrayList;

/**
 *********************************************************************
 * <p>
 * Reptor SQLData portal data source object
 *********************************************************************
 */

public abstract class RDBMSObject {

	private String name;
	private RDBMSObject parent;
	private int objectType;

	/**
	 * Children keep their insertion order, which both getChild lookups and dump output follow.
	 */
	private ArrayList<RDBMSObject> children;

	public static final int DB_TYPE_ROOT 		= 0;
	public static final int DB_TYPE_DATABASE 	= 1;
	public static final int DB_TYPE_TABLE 		= 2;
	public static final int DB_TYPE_COLUMN 		= 3;

	public RDBMSObject(RDBMSObject parent, String name, int objectType) {
		this.parent = parent;
		this.name = name;
		this.objectType = objectType;
		this.children = new ArrayList<RDBMSObject>();

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return getName();
	}
	
	public RDBMSObject getParent() {
		return this.parent;
	}

	//
	// the numerical type of object
	//
	public int getObjectType() {
		return objectType;
	}

	public String getTypeString() {
		
		if (objectType == DB_TYPE_ROOT) {
			return "Root";
		}
		if (objectType == DB_TYPE_DATABASE) {
			return "Database";
		}
		if (objectType == DB_TYPE_TABLE) {
			return "Table";
		}
		if (objectType == DB_TYPE_COLUMN) {
			return "Column";
		}
		
		return "Unknown Type";
	}

	public void setParent(RDBMSObject parent) {
		this.parent = parent;
	}

	/**
	 * Returns a new array, so a caller can call removeChild while looping over the result without
	 * disturbing the loop.
	 */
	public RDBMSObject[] getChildren() {
		return children.toArray(new RDBMSObject[children.size()]);
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	/**
	 * Sets the child's parent to this node whatever it was before. Children with the same name are
	 * not rejected.
	 */
	public void addChild(RDBMSObject child) {
		children.add(child);
		child.setParent(this);
	}
	
	/**
	 * Matches by identity, because equals is not overridden. The removed child keeps its parent
	 * reference.
	 */
	public boolean removeChild(RDBMSObject child) {
		return children.remove(child);
	}

	public RDBMSObject getChild(String name) {
		return this.getChild(name, false);
	}
	
	/**
	 * Linear scan in which the first child whose name matches wins. For example, with ignoreCase
	 * true, "ORDERS" finds a child named "orders".
	 */
	public RDBMSObject getChild(String name, boolean ignoreCase) {

		if (name == null)
			return null;

		RDBMSObject o = null;
		for (int i = 0; i < children.size(); i++) {
			o = children.get(i);
			if (ignoreCase) {
				if (name.compareToIgnoreCase(o.getName()) == 0)
					// found object
					return o;
			} else {
				if (name.compareTo(o.getName()) == 0) {
					return o;
				}
			}
		}
		return null;
	}
	
	public abstract void dump(StringBuffer sb);
	
	
	/**
	 * Depth-first, pre-order: this node's line comes first, then each child's own dump, which
	 * recurses into its children.
	 */
	public void dump(StringBuffer sb, String header) {  
	    
		sb.append("DUMP: " + header + " name: " + this.getName() + ";" + System.getProperty("line.separator"));
		
		for (int i = 0; i < children.size(); i++) {
			RDBMSObject o = children.get(i);
			
			  o.dump(sb);	
		}
	}
}
