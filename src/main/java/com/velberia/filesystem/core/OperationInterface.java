/*
 * Contract for requesting an operation on a file id and fetching an entry.
 */
package com.velberia.filesystem.core;

import android.content.Context;

import com.velberia.filesystem.bean.DirEntry;

public interface OperationInterface {
	public void request(String fileId, Context context, int operType);
	public DirEntry get(String xattrId, Context context);
	
}
