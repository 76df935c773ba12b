package com.galdetia.slrad;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 树对象模型类.
 * <br>这个类可以定义一个树形数据模型.
 */
public class Tree {
	/** 节点Id */
	private String nodeId;
	/** 父Id */
	private String parentId;
	/** 树节点的文本 */
	private String nodeText;
	private Map<String,Object> props;
	/**
	 * Children keep insertion order. A child equal to an existing one, with the same nodeId and
	 * parentId, is not added again.
	 */
	private Set<Tree> children;
	
	public Tree() {
		children = new LinkedHashSet<Tree>();
	}
	
	public Tree(String nodeId, String nodeText, Map<String,Object> props) {
		this.nodeId = nodeId;
		this.nodeText = nodeText;
		this.props = props;
		children = new LinkedHashSet<Tree>();
	}
	
	/**
	 * 将给定的节点树对象作为叶子添加
	 * @param childTree 树节点对象
	 */
	public void addChild(Tree childTree) {
		// The child's parentId is not changed here, so set uniqueness uses whatever parentId it
		// already has.
		children.add(childTree);
	}
	
	
	/**
	 * 将树节点对象及参数增加到给定的父Id对象下,如果找不到父节点，则抛出IllegalArgumentException异常
	 * @param parentId 父节点Id
	 * @param nodeId 节点Id
	 * @param nodeText 树文本
	 * @param props 节点选项
	 */
	public void addChildren(String parentId, String nodeId, String nodeText, Map<String,Object> props) {
		Tree tree = new Tree();
		tree.nodeId = nodeId;
		tree.parentId = parentId;
		tree.nodeText = nodeText;
		tree.props = props;		
		List<Tree> parents = this.findChildrenNodes(tree.parentId);
		if (parents == null || parents.size() == 0) {
			throw new IllegalArgumentException("Can't find node by parentId " 
					+ tree.parentId );
		} else {
			for (Tree parent : parents) {
				if (parent.children == null) {
					parent.children = new LinkedHashSet<Tree>();
				}
				// The same node object is shared under every parent whose Id matches.
				parent.children.add(tree);
			}
		}
	}
	
	
	/**
	 * 树中是否存在指定Id的节点
	 * @param nodeId 节点Id
	 */
	public boolean hasChildrenNode(String nodeId) {
		List<Tree> nodes = this.findChildrenNodes(nodeId);
		return nodes == null || nodes.size() == 0 ? false : true;
	}
	
	
	/**
	 * 父树对象是否有指定Id的子节点
	 * @param nodeId 节点Id
	 */
	public boolean hasChildNode(String nodeId) {
		if (children == null) {
			return false;
		}
		for (Tree child : children) {
			if (nodeId.equals(child.nodeId)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 从当前树对象及其子树中查找指定Id的全部节点,如果当前就是要查找的节点,则返回自己
	 * @param nodeId 节点Id
	 */
	public List<Tree> findChildrenNodes(String nodeId) {
		// A root made with the no-argument constructor has no nodeId, so addChildren on it always
		// throws IllegalArgumentException.
		if (this.nodeId == null) {
			return null;
		}		
		List<Tree> nodes = new ArrayList<Tree>();
		// The search stops descending at a match, so nodes with the same Id below a match are not
		// found.
		if (this.nodeId.equals(nodeId)) {
			nodes.add(this);
		} else if (this.children != null) {
			this.findNodeFromChildren(nodeId, children, nodes);
		}
		return nodes;
	}
	
	
	/**
	 * 从树对象中查找这个父节点对象下是否有这个节点,如果找不到会返回null值
	 * @param nodeId 节点Id
	 * @param parentId 父节点Id
	 */
	public Tree findChildrenNode(String nodeId, String parentId) {
		List<Tree> nodes = this.findChildrenNodes(nodeId);
		// The list is null when this node has no Id, so nothing can be found. A null parentId
		// matches a null node parentId.
		if (nodes == null) {
			return null;
		}
		for (Tree node : nodes) {
			if (Objects.equals(parentId, node.parentId)) {
				return node;
			}
		}
		return null;
	}
	
	
	/**
	 * 从当前树节点中查找指定Id的子节点
	 * @param nodeId 节点Id
	 */
	public Tree findChildNode(String nodeId) {
		for (Tree child : children) {
			if (nodeId.equals(child.nodeId)) {
				return child;
			}
		}
		return null;
	}
	
	
	/**
	 * 从子集中递归查找指定节点Id的节点
	 * @param id 要查找的节点Id
	 * @param children 子集树节点
	 * @param findedNodes 查找到的节点列表
	 */
	private void findNodeFromChildren(String id, Set<Tree> children, List<Tree> findedNodes) {
		for (Tree node : children) {
			// A child with a null nodeId throws NullPointerException here.
			if (node.nodeId.equals(id)) {
				findedNodes.add(node);
			} else if (node.children != null && node.children.size() > 0) {
				this.findNodeFromChildren(id, node.children, findedNodes);
			}
		}
	}
	
	
	/**
	 * 获取这个树结构下面全部的节点数量
	 * @return 树对象下的节点元素的数量
	 */
	public int getSize() {
		return 1 + countChildrenNode(children);
	}
	
	/**
	 * 递归计算子树的节点数量
	 * @param children 子树
	 * @return int 节点数量
	 */
	private int countChildrenNode(Set<Tree> children) {
		// A node shared under several parents is counted once for each parent.
		int size = children.size();
		for (Tree child : children) {
			if (child.children != null && 
					child.children.size() > 0) {
				size += countChildrenNode(child.children);
			}
		}
		return size;
	}

	/**
	 * 树节点的文本
	 */
	public String getNodeText() {
		return nodeText;
	}

	/**
	 * 树节点的Id
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * 树节点父Id
	 */
	public String getParentId() {
		return parentId;
	}

	public Map<String, Object> getProps() {
		return props;
	}

	public Set<Tree> getChildren() {
		return children;
	}

	
	@Override
	public int hashCode() {
		// Built from the same two fields as equals. A null field becomes the text "null".
		return (this.nodeId + "," + this.parentId).hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tree)) {
			return false;
		}
		Tree tree = (Tree)obj;
		if (Objects.equals(tree.nodeId, this.nodeId) && 
				Objects.equals(tree.parentId, this.parentId)) {
			return true;
		} else {
			return false;
		}
	}
	
}
