/*
 * Merges a newly fetched DirEntry into an existing one in place, using opver as the change marker.
 * When both carry the same opver nothing is copied; otherwise the metadata fields below are
 * overwritten from the new entry. The old object itself is returned, so holders of that reference
 * see the update.
 */
package com.velberia.filesystem.util;

import com.velberia.filesystem.bean.DirEntry;

public class DirEntryUtil {

	public static DirEntry copyDirEntryProperty(DirEntry oldDirEntry,DirEntry newDirEntry) {
		// Equal opver values count as unchanged even if other fields differ; fields not set below,
		// such as the fileid, always keep their old values.
		if (oldDirEntry.getOpver() != newDirEntry.getOpver()) {
			oldDirEntry.setCtime(newDirEntry.getCtime());
			oldDirEntry.setFname(newDirEntry.getFname());
			oldDirEntry.setProp(newDirEntry.getProp());
			oldDirEntry.setOpver(newDirEntry.getOpver());
			oldDirEntry.setMtime(newDirEntry.getMtime());
			oldDirEntry.setFver(newDirEntry.getFver());
			oldDirEntry.setFtype(newDirEntry.getFtype());
			oldDirEntry.setFootprint(newDirEntry.getFootprint());
			oldDirEntry.setFsize(newDirEntry.getFsize());
			oldDirEntry.setFsha(newDirEntry.getFsha());
			oldDirEntry.setUserId(newDirEntry.getUserId());
			
			oldDirEntry.setCreator(newDirEntry.getCreator());
			oldDirEntry.setProp0(newDirEntry.getProp0());
			oldDirEntry.setProp1(newDirEntry.getProp1());
			oldDirEntry.setProp2(newDirEntry.getProp2());
			oldDirEntry.setProp3(newDirEntry.getProp3());
			oldDirEntry.setProp4(newDirEntry.getProp4());
			oldDirEntry.setProp5(newDirEntry.getProp5());
			oldDirEntry.setRight(newDirEntry.getRight());
			
			oldDirEntry.setParent(newDirEntry.getParent());
			
			oldDirEntry.setEntId(newDirEntry.getEntId());
			oldDirEntry.setGroupId(newDirEntry.getGroupId());
			
			oldDirEntry.setUsername_from(newDirEntry.getUsername_from());
			oldDirEntry.setUsername_to(newDirEntry.getUsername_to());
			oldDirEntry.setSopver(newDirEntry.getSopver());
			
			oldDirEntry.setFlag(newDirEntry.getFlag());
		}
		
		return oldDirEntry;
	}
}
