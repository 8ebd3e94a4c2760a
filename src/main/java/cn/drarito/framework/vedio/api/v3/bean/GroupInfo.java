/*
 * Models one node of a category tree, linked up to a parent and down to a child list, with methods
 * that walk those links. findById searches down through the subtree, while getAllParent and
 * getRootGroup walk upward. isChannelOnDemand falls back to the root's flag when the node's own
 * flag is off. equals and hashCode compare the id only. The parent and child links are set by
 * separate setters, so the code that builds the tree must keep them consistent.
 */
package cn.drarito.framework.vedio.api.v3.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.StringUtils;

public class GroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String id = null;
    protected String name = null;
    protected String desc = null;
    protected String imageUrl = null;
    protected boolean isLeaf = false;

    protected GroupInfo parent = null;
    protected List<GroupInfo> childList = null;
    protected int type;
    protected String linkUri = null;
    protected int ctype;
    
    /**
     * Returns true if this node's own flag is set. Otherwise it returns the flag of the topmost
     * ancestor, so setting the flag on a root makes every node beneath it report true.
     */
    public boolean isChannelOnDemand() {
        
    	if(isChannelOnDemand){
            return true;
        }
        
        return getRootGroup().isChannelOnDemand;
    }
    
    public void setChannelOnDemand(boolean isChannelOnDemand) {
		this.isChannelOnDemand = isChannelOnDemand;
	}

    protected boolean isChannelOnDemand = false;
    protected VideoDetailInfo channelOnDemandInfo = null;

    
    public VideoDetailInfo getChannelOnDemandInfo() {
		return channelOnDemandInfo;
	}

	public void setChannelOnDemandInfo(VideoDetailInfo channelOnDemandInfo) {
		this.channelOnDemandInfo = channelOnDemandInfo;
	}

    
    
    /**
     * Searches depth-first, pre-order: this node first, then each child's subtree in list order,
     * and the first match wins if ids repeat. A null or empty id gives null.
     */
    public GroupInfo findById(String id){
        
        if(StringUtils.isEmpty(id)){
            return null;
        }
        
        if(id.equals(this.id)){
            return this;
        }
        
        if(childList == null){
            return null;
        }
        
        for(GroupInfo _itemInfo : childList){
            GroupInfo _found = _itemInfo.findById(id);
            
            if(_found != null){
                return _found;
            }
        }
        return null;
    }
    
    @Override
    public boolean equals(Object o) {
        
        if(o instanceof GroupInfo){
            String _otherId = ((GroupInfo)o).id;
            // Two groups whose ids are both null count as equal. Name and the other fields are
            // ignored, which matches hashCode below.
            return id == null ? _otherId == null : id.equals(_otherId);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
    
    /**
     * Returns this node first, then each ancestor in turn, so the list holds at least one entry
     * and ends with the root. For C under B under A, the result is [C, B, A].
     */
    public List<GroupInfo> getAllParent(){
        List<GroupInfo> list = new ArrayList<GroupInfo>();
        
        list.add(this);
        
        GroupInfo tempGroup = this;
        while(tempGroup.getParent() !=null){
            tempGroup = tempGroup.getParent();
            
            list.add(tempGroup);
        }
        return list;
    }
    
    /**
     * 子目录列表，不要修改该列表
     * 
     * @return
     */
    public List<GroupInfo> getChildList() {
        if(childList == null){
            return Collections.emptyList();
        }else{
            return childList;
        }
    }
    
    /**
     * Takes the last element of getAllParent, which is the topmost ancestor, or this node when it
     * has no parent.
     */
    public GroupInfo getRootGroup() {
        List<GroupInfo> list = getAllParent();
        
        if(list == null || list.isEmpty()){
            return this;
        }else{
            return list.get(list.size() - 1);
        }
    }
    
    @Override
    public String toString() {
        // Writes the name, then the children's strings in brackets, recursing through the whole
        // subtree. For A with children B and C, the result is A[B,C].
        StringBuffer sb = new StringBuffer();
        
        sb.append(name);
        
        List<GroupInfo> childList = getChildList();
        if(childList!=null &&  ! childList.isEmpty()){
            sb.append("[");
            for(GroupInfo _child : childList){
                sb.append(_child.toString());
                sb.append(",");
            }
            
            String _temp = sb.toString();
            
            
            // Drops the comma added after the last child before the closing bracket is appended.
            _temp = _temp.substring(0, _temp.length()-1);
            
            sb.setLength(0);
            sb.append(_temp);
            sb.append("]");
        }
        
        return sb.toString();
    }
    
    @Override
    public GroupInfo clone(){
        GroupInfo _clone = new GroupInfo();
        _clone.id = id;
        _clone.name = name;
        _clone.desc = desc;
        _clone.imageUrl = imageUrl;
        _clone.isLeaf = isLeaf;
        //单向clone
        if(childList != null && !childList.isEmpty()){
            _clone.childList = new ArrayList<GroupInfo>();
            for(GroupInfo _group : childList){
                _clone.childList.add(_group.clone());
            }
        }
        return _clone;
    }
    
    public GroupInfo getParent() {
        return parent;
    }
    
    public int getType(){
    	return this.type;
    }
    
    public int getCtype(){
    	return this.ctype;
    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public boolean isLeaf(){
        return isLeaf;
    }
    
    public void setChildList(List<GroupInfo> childList) {
        this.childList = childList;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(GroupInfo parent) {
        this.parent = parent;
    }
    
	public String getDesc() {
		return desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUri(){
		return linkUri;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLinkUri(String linkUri) {
		this.linkUri = linkUri;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setCtype(int ctype) {
		this.ctype = ctype;
	}
    
}
