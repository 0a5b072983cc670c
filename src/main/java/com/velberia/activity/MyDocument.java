/*
 * Shows a remote folder tree held by the Facade singleton as a list, and lets the user move
 * between folders, open or download files, delete them, share folders, and clean or restore items
 * in the bin. initData picks the folder and asks the Facade for its listing unless it is already
 * loaded. It then starts requestThread, which polls the entry's flag once a second and posts to
 * mHandler, and mHandler rebuilds listDirEntry, mData and the adapter on the UI thread. Downloads
 * follow the same pattern: downFile polls the download state every 200 ms and posts to dhandler,
 * which moves pdDown and opens the file once the state is 3. The volatile flags flagProgress and
 * flagDownProgress are what stop the two polling loops.
 */
package com.velberia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.activity.adapter.MyDocumentAdapter;
import com.velberia.activity.util.MyDocumentType;
import com.velberia.activity.util.UProgressDialog;
import com.velberia.activity.util.UProgressDialogDown;
import com.velberia.filesystem.Facade;
import com.velberia.filesystem.bean.DirEntry;
import com.velberia.filesystem.bean.DownloadInfomation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyDocument extends ParentPassLockActivity {
	/**
	 * Set in onCreate to the newest created instance and handed out by getInstance.
	 */
	private static MyDocument myDocumentinstance;
	LinearLayout  mydocument_LiearLayout;
	TextView mydocument_textView_top;
	ListView listView;
	ImageView mydocument_imageView_topRight;
	/**
	 * Static so it survives across instances. onActivityResult clears it, so the onRestart that
	 * follows the share screen only resets it instead of calling onReturnActivity.
	 */
	private static boolean isPop =true;
	
	MyDocumentAdapter adapter;
	Facade facade;
	DownloadInfomation downloadInfo;
	/**
	 * Index i here matches index i in mData. Element 0 is always the synthetic "up" entry built in
	 * initListDirEntry.
	 */
	List<DirEntry> listDirEntry;
	List<Map<String,Object>> mData;
	ProgressDialog pd=null;
	ProgressDialog pdDown=null;
	
	/**
	 * Id of the last clicked or long-pressed item; initProgressDownload uses it to title the
	 * download dialog.
	 */
	String xFileId;
	/**
	 * Written by the download thread and read by dhandler; progress is downFsize / downFlength.
	 */
	long downFsize;
	long downFlength;
	/**
	 * "f_0" is treated as the root: returnUpFolder and the dialog's back button leave to
	 * ListActivity when the current id equals it.
	 */
	String currentFileId="f_0";
	String parentFileId="f_0";
	
	/**
	 * True while a folder listing is awaited. requestThread stops polling when it is false, and
	 * mHandler clears it after its first message so the failure check runs once per initData.
	 */
	volatile boolean flagProgress=true;
	/**
	 * Cleared by the download dialog's back button to end the downFile loop.
	 */
	volatile boolean flagDownProgress=true;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mydocument);
        initView();
        //加入Activity到程序中
        ApplicationManager.getInstance().addActivity(this);
        myDocumentinstance = this;
    }
    
    /*
     * 停止时记录父布局及其id
     */
    @Override
    protected void onStop() {
		super.onStop();		
		Facade.getInstances().setParentLayout(R.layout.mydocument, this);
		Facade.getInstances().setParentLayoutId(R.id.mydocument_LiearLayout, this);
	}
    
    /**
     * 重写onRestart()
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		//isPop为false时（由onActivityResult设置）只复位标志，否则返回上一个activity
		if(!isPop){
			isPop =true;
		}else{
			super.onReturnActivity();
		}
	}
    @Override
	protected void onStart() {
		super.onStart();
		//init viewby default file
		initData(currentFileId,false);
	}
	/**
     * 初始化界面
     */
    private void initView() {
		//可视控件
    	mydocument_LiearLayout = (LinearLayout)findViewById(R.id.mydocument_LiearLayout);
		mydocument_textView_top = (TextView)findViewById(R.id.mydocument_textView_top);
		listView = (ListView)findViewById(R.id.mydocument_listView_center);
		mydocument_imageView_topRight= (ImageView)findViewById(R.id.mydocument_imageView_topRight);
		//设置mydocument_textView_top具有焦点
		getFocus(mydocument_textView_top);
	}
	/**
     * 初始化数据 
     */
	private void initData(String fileId,boolean isRefresh) {
		// Reset here so a cancel from an earlier dialog does not end the new poll before it
		// starts.
		flagProgress=true;
		currentFileId=fileId;
		facade = Facade.getInstances();
		if(!isRefresh){
			//根据当前文件id获取对应的direntry
			DirEntry dirEntry = facade.getDirEntry(currentFileId, MyDocument.this);
			//当前项不是文件且目录数据尚未加载时，才进行网络请求
			if(!"file".equals(dirEntry.getFtype())&&!dirEntry.getFlag()){
				//网络请求该目录下的文件list，在此目录没有下载任何子目录和文件信息前，目录flag为false
				facade.requestDirEntry(currentFileId, MyDocument.this);
				//初始化触动条
				initProgressBar();
			}
		}else{
			DirEntry dirEntry = facade.getDirEntry(currentFileId, MyDocument.this);
			// Clearing the flag first makes requestThread wait for the fresh listing instead of
			// seeing the old, still-true flag and posting at once.
			dirEntry.setFlag(false);
			//网络请求该目录下的文件list，在此目录没有下载任何子目录和文件信息前，目录flag为false
			facade.requestDirEntry(currentFileId, MyDocument.this);
			//初始化触动条
			initProgressBar();
		}
		//新建线程，检测请求数据是否下载完并更新UI
		requestThread r=new requestThread();
		Thread t1=new Thread(r);
		t1.start();
	}
	/**
	 * 初始化listdirentry
	 */
	private void initListDirEntry(){
		//根据当前文件夹id获取对应的direntry
		DirEntry dirEntry = facade.getDirEntry(currentFileId, MyDocument.this);
		listDirEntry=new ArrayList<DirEntry>();
		// Position 0 is this "up" entry; getData and both click handlers treat position 0
		// specially.
		DirEntry tempDirEntry=new DirEntry();
		//设置返回上一层文件夹
		tempDirEntry.setFileid(parentFileId);
		tempDirEntry.setFname("上一层目录");
		listDirEntry.add(tempDirEntry);
		// If the root has no folder children, the loop below never assigns this, and this blank
		// entry is what is appended last.
		DirEntry gabageEntry=new DirEntry();
		List<DirEntry> listChildFolder=dirEntry.getFolderChilds();
		List<DirEntry> listChildFile=dirEntry.getFileChilds();
		//当前项不是文件时，添加其子文件夹和子文件
		if(!"file".equals(dirEntry.getFtype())){
			// Example: a root holding folders A, B, Bin and files x, y is listed as up, A, B, x,
			// y, Bin, so the last folder always sits at the bottom.
			if(currentFileId.equals("f_0")){
				//根目录下最后一个子文件夹为垃圾桶，放到列表最后
				for(int c=0;c<listChildFolder.size();c++){
					if(c<listChildFolder.size()-1){
						DirEntry listChildFolderDirEntry=listChildFolder.get(c);
						listDirEntry.add(listChildFolderDirEntry);
					}else{
						gabageEntry=listChildFolder.get(c);
					}
				}
				for (Iterator<DirEntry> iter = listChildFile.iterator(); iter.hasNext();) {
					DirEntry listChildFileDirEntry=iter.next();
					listDirEntry.add(listChildFileDirEntry);
				}
				listDirEntry.add(gabageEntry);
			}else{
				// Below the root the order is up, then every subfolder, then every file, each in
				// the entry's own order.
				for (Iterator<DirEntry> iter = listChildFolder.iterator(); iter.hasNext();) {
					DirEntry listChildFolderDirEntry=iter.next();
					listDirEntry.add(listChildFolderDirEntry);
				}
				for (Iterator<DirEntry> iter = listChildFile.iterator(); iter.hasNext();) {
					DirEntry listChildFileDirEntry=iter.next();
					listDirEntry.add(listChildFileDirEntry);
				}
			}	
		}
	}
	/**
	 * 设定listView的内容
	 * @return
	 */
	private List<Map<String , Object>> getData(){
		/*定义一个动态数组*/
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		//根据当前文件id得到对应listDirEntry(首项为返回上一层文件夹项)
		for(int i = 0;i < listDirEntry.size(); i ++){
			DirEntry dirEntry = listDirEntry.get(i);
			String filename=dirEntry.getFname();
			String fileId=dirEntry.getFileid();
			System.out.println("dirEntry.getCtime()==>"+dirEntry.getMtime());
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy年MM月dd日");
			// Mtime is in seconds, so it is scaled to milliseconds; for example 86400 becomes
			// 86400000 ms, one day after the epoch.
			String fileDate = dateformat1.format(new Date(dirEntry.getMtime()*1000L)).toString();
			// Shifting by 10 divides by 1024 and drops the remainder: 3000 bytes gives "2kb".
			// Anything under 1024 bytes gives "0kb" and is shown as "1kb".
			String fileSize = (dirEntry.getFsize()>>10)+"kb";
			if(fileSize.equals("0kb")){
				fileSize = "1kb";
			}
			Map<String,Object> map = new HashMap<String,Object>();
			String fileType=MyDocumentType.getInstance().getFileType(dirEntry);
			// The bin's icon is chosen from its child id lists: empty or null in both gives the
			// empty icon, otherwise the full one.
			if("r_0".equals(fileId)){
				if((dirEntry.getFileChildIds()==null||dirEntry.getFileChildIds().isEmpty())&&(dirEntry.getFolderChildIds()==null||dirEntry.getFolderChildIds().isEmpty())){
					map.put("mydocument_imageView_left", R.drawable.image_icon_gabage_empty);
				}else{
					map.put("mydocument_imageView_left", R.drawable.image_icon_gabage_full);
				}
			}else if("docType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_doc);
			}else if("pdfType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_pdf);
			}else if("pptType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_ppt);
			}else if("txtType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_text);
			}else if("xlsType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_xls);
			}else if("pirtureType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_picturenormal);
			}else if("folderType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.image_icon_folder);
			}else if("mp3Type".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.icon_music);
			}else if("gabageType".equals(fileType)){
				map.put("mydocument_imageView_left", R.drawable.image_icon_gabage_empty);
			}else{
				map.put("mydocument_imageView_left", R.drawable.icon_filenormal);
			}
			map.put("mydocument_textView_content", filename);
			// Skips the up entry, whose type is not set in initListDirEntry. Only entries of type
			// "file" get a date and size; folders show just a name and icon.
			if(i>0){
				if(listDirEntry.get(i).getFtype().equals("file")){
					map.put("mydocument_textView_date", fileDate);
					map.put("mydocument_textView_size", fileSize);
				}
			}
			list.add(map);
		}
		return list;
	}
	/**
	 * 判断是否是txt格式文件
	 * @param file
	 * @return
	 */
	private boolean isTxt(String file)
	{
		// Compares in lower case, so "NOTES.TXT" counts as text.
		if (file == null) {
			return false;
		}
		file = file.toLowerCase();
		return file.endsWith(".txt");
	}
	/**
	 * 判断是否是图片格式文件
	 * @param file
	 * @return
	 */
	private boolean isPicture(String file){
		if (file == null) {
			return false;
		}
		file = file.toLowerCase();
		// Case-insensitive, so "Photo.JPG" is a picture; other image suffixes are not.
		return file.endsWith(".bmp")||file.endsWith(".jpg")||file.endsWith(".png");
	}
	private void setView() {
		String currentFileName=getCurrentFileName();
		mydocument_textView_top.setText(currentFileName);
		
		//点击刷新按钮，从服务器重新读取当前目录下的filelist
		mydocument_imageView_topRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(listDirEntry!=null)
					listDirEntry.clear();
				if(mData!=null)
					mData.clear();
				//重新获取数据
				initData(currentFileId,true);
			}
		});
		//点击listView的一项
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			//position为当前listdirentry排列项的列数
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				// Reset on each click so a deferred open from an earlier download does not fire
				// for this one.
				mDelayOpen = false;
				//根据位置Position得到对应的DirEntry
				DirEntry tempDirEntry = (DirEntry)listView.getAdapter().getItem(position);
				xFileId=tempDirEntry.getFileid();
				if(!"r_0".equals(currentFileId)){
					//若点击项为文件
					if("file".equals(tempDirEntry.getFtype())){
						String file = tempDirEntry.getFname();
						if (isPicture(file) || isTxt(file)) {
							flagDownProgress = true;
							String fileid = tempDirEntry.getFileid();
							// The info is read right after the request. If it is already in state
							// 3 the file opens at once; otherwise a dialog is shown, and dhandler
							// opens the file later because mDelayOpen is set.
							facade.requestDownload(fileid);
							downloadInfo = facade.getDownloadInformation(fileid);
							assert downloadInfo != null;
							//状态3表示下载完成
							if (3 != downloadInfo.getState()) {
								downFsize = downloadInfo.getSize();
								downFlength = downloadInfo.getLength();
								initProgressDownload(downFsize, downFlength, tempDirEntry.getFname());//显示进度条
								downFile(fileid);
								mDelayOpen = true;
							}
							if (!mDelayOpen) {
								viewFile(fileid);
							}
						} else {
							// Only pictures and .txt files open from a click; other types must use
							// the long-press menu.
							Toast.makeText(MyDocument.this, "此类型的文件不支持直接打开查看", 1000).show();
						}
					}else{
						// Position 0 is the up entry, which goes through returnUpFolder instead of
						// opening its own id.
						if(position==0){
							returnUpFolder();
						}else{
							currentFileId=tempDirEntry.getFileid();
							initData(currentFileId,false);
						}	
					}
				}//if!="r_0"
				
				//当前目录为垃圾桶
				else{
					// Inside the bin, a click on any item other than up shows the clean or restore
					// menu, whether it is a file or a folder.
					if(position==0){
						returnUpFolder();
					}else{
						showGabagePopupWindow(position );
					}
				}
			}
		});
		
		//长按文件弹出菜单，长按文件夹进入共享界面
		//长按选择某项
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				//根据位置Position得到对应的DirEntry
				DirEntry dirEntry=(DirEntry)listView.getAdapter().getItem(position);;
				//根据一定的位置Position得到了一个定义的文件Id
				String FileId=dirEntry.getFileid();
				xFileId=FileId;
				// Files in the bin get the clean or restore menu, and other files get the item
				// menu. Folders other than the bin open the share screen with request code 1,
				// which onActivityResult handles.
				if("file".equals(dirEntry.getFtype())){
					if("r_0".equals(currentFileId)){
						showGabagePopupWindow(position);	
					}else{
						showPopupWindow(position);
					}
				}else if("folder".equals(dirEntry.getFtype())&&!"r_0".equals(FileId)){
					Intent intent=new Intent(MyDocument.this,MyDocumentShareDocument.class);
					intent.putExtra("currentFileId", FileId);
					startActivityForResult(intent, 1);
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
	public void showGabagePopupWindow(final int position ){
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.mydocument_gabage_popwindow, null);
		// The bin menu, shown at the bottom of the screen. Both of its actions send a request with
		// the item's footprint and then force a refresh of the current folder.
		final PopupWindow mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, true);
		Button  buttonGabageDelFile= (Button)v.findViewById(R.id.mydocument_gabage_deleteFile);
		Button  buttonGabageRestoreFile = (Button)v.findViewById(R.id.mydocument_gabage_restoreFile);
		//彻底删除文件
		buttonGabageDelFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		    	final DirEntry temp=(DirEntry) listView.getAdapter().getItem(position);   
				String tempFileId=temp.getFileid();
				facade.requestClean(tempFileId,temp.getFootprint(), MyDocument.this);
				mPopupWindow.dismiss();
				// Waits for the bin to be listed again: the request task lists it after the clean or
				// restore, since this refresh, queued later, runs before it.
				initData(currentFileId,true);
			}
		});
		//还原文件
		buttonGabageRestoreFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DirEntry temp=(DirEntry) listView.getAdapter().getItem(position);   
				String tempFileId=temp.getFileid();
				facade.requestRecover(tempFileId, temp.getFootprint(), MyDocument.this);
				mPopupWindow.dismiss();
				initData(currentFileId,true);
			}
		});
		mPopupWindow.setFocusable(true);
		// PopupWindow needs a background drawable to be dismissed by touches outside it or by the
		// back key.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.mydocument_LiearLayout), Gravity.BOTTOM, 0, 0);
	}
	/**弹出相应的PopupWindow**/
	private void showPopupWindow(final int position){
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.mydocument_item_popwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, true);
		Button  buttonDelDocument= (Button)v.findViewById(R.id.mydocument_popWindow_deleteDocument);
		Button buttonOpenStyle=(Button)v.findViewById(R.id.mydocument_popWindow_openStyle);
		Button buttonDownloadLocal=(Button)v.findViewById(R.id.mydocument_popWindow_downloadLocal);
		buttonDelDocument.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
		    	final DirEntry temp=(DirEntry) listView.getAdapter().getItem(position);   
				String tempFileId=temp.getFileid();
				facade.requestDelete(tempFileId,temp.getFootprint(), MyDocument.this);
				// Waits for the folder to be listed again; the delete task lists it after the delete.
				initData(currentFileId,true);
			}
			
		});
		buttonOpenStyle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				}
				downloadAndOpenStyle(position,true);
			}
		});
		buttonDownloadLocal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				}
				downloadAndOpenStyle(position,false);
			}
		});
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation((View) findViewById(R.id.mydocument_LiearLayout), Gravity.BOTTOM, 0, 0);
	}
	boolean mDelayOpen = false;
	boolean mDeleyOpenStyle = false;
	int mOpenStylePos;
	boolean mIsStyle;
	/**
	 * Works like the direct-open path on a click, but it stores the position and mode so dhandler
	 * can call openStyle after a deferred download.
	 */
	public void downloadAndOpenStyle(int position,boolean isStyle){
		mDeleyOpenStyle=false;
		mOpenStylePos = position;
		mIsStyle = isStyle;
		flagDownProgress=true;
		DirEntry temp=(DirEntry)listView.getAdapter().getItem(position);
		//需要程序中request文件信息
		String tempFileId =temp.getFileid();
		facade.requestDownload(tempFileId);
		downloadInfo=facade.getDownloadInformation(tempFileId);
		//虽然显示文件还没open，但是有可能已经下载过了，
		//所以先检查下载状态，如果已下载完成，直接打开，而不需要显示进度条
		assert downloadInfo!=null;
		// State 3 means the file is already downloaded; any other state shows pdDown, starts the
		// poll and defers the open.
		if(3!=downloadInfo.getState()){
			DirEntry dirEntry =facade.getDirEntry(tempFileId,MyDocument.this);
			String downFileName=dirEntry.getFname();
			downFsize=downloadInfo.getSize();
			downFlength=downloadInfo.getLength();
			//显示进度条
			initProgressDownload(downFsize,downFlength,downFileName);
			downFile(tempFileId);
			mDeleyOpenStyle = true;
		}
		if(!mDeleyOpenStyle){
			openStyle(position,isStyle);	
		}
	}

	/**
	 * 打开文件样式
	 * @param position
	 * @param isStyle
	 */
	private void openStyle(int position,boolean isStyle){
		// Reads the entry by position from the current adapter, then acts only if its download is
		// in state 3. With isStyle the file goes to an external viewer; otherwise a toast reports
		// that the download finished.
		DirEntry temp=(DirEntry)listView.getAdapter().getItem(position);
		DownloadInfomation info =facade.getDownloadInformation(temp.getFileid());
		if(info != null && 3 == info.getState()) {
			if (isStyle) {
				openFile(info.getPath());
			} else {
				String downFileName=temp.getFname();
				Toast.makeText(MyDocument.this, "你的"+downFileName+" 下载好了", 1000).show();
			}
		}
	}
	/*
	 * 下载用到的进度条
	 */
	Handler dhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(pdDown!=null){
				if(pdDown.isShowing()){
					int state = downloadInfo.getState();
					// On completion the dialog closes and only one deferred action runs per
					// message: openStyle takes priority over viewFile.
					if(state == 3){
						pdDown.dismiss();
						if (mDeleyOpenStyle) {
							openStyle(mOpenStylePos, mIsStyle);
							mDeleyOpenStyle = false;
						} else if (mDelayOpen) {
							viewFile((String)msg.obj);
							mDelayOpen = false;
						}
					}else{
						// Example: 512 of 2048 gives (512.0 / 2048) * 100 = 25. State 2 or a
						// cleared flag closes the dialog instead.
						if(flagDownProgress&&state!=2){
							int tempcurrentPro=(int) ((downFsize*1.0/downFlength)*100);
							if (pdDown!= null) {
								pdDown.setProgress(tempcurrentPro);
								pdDown.setMax(100);
							}
						}else{
							pdDown.dismiss();
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Pictures go to ImageViewer with the path and name, and .txt files go to WebViewActivity with
	 * the path and size. Any other type, or a download not in state 3, starts nothing.
	 */
	private void viewFile(String fileid) {
		DownloadInfomation info = facade.getDownloadInformation(fileid);
		if(info != null && 3 == info.getState()) {
			DirEntry entry = facade.getDirEntry(fileid, this);
			Intent intent = new Intent();
			if (isPicture(entry.getFname())) {
				intent.putExtra("file", info.getPath());
				intent.putExtra("filename",entry.getFname());
				intent.setClass(this, ImageViewer.class);
			} else if (isTxt(entry.getFname())) {
				intent.putExtra("file", info.getPath());
				intent.putExtra("fileSize", entry.getFsize());
				intent.setClass(this,WebViewActivity.class);
			} else {
				return ;
			}
			startActivity(intent);
		}
	}
	
	/**
	 * 下载文件信息，给进度条进行赋值
	 * @param tempFileId
	 */
	private void downFile(String tempFileId){
		final String tempFileId_f=tempFileId;
		new Thread(){  
			@Override
			public void run() {
				// The first test uses the info stored by the caller. Each pass then rereads the
				// info and the sizes, and the loop keeps polling only while the state is 1 or 4.
				while(flagDownProgress&&(downloadInfo.getState() == 1
						||downloadInfo.getState() == 4)){
					downloadInfo = facade.getDownloadInformation(tempFileId_f);
					downFsize=downloadInfo.getSize();
					downFlength=downloadInfo.getLength();
					// The message is taken before the sleep and sent after it, so the handler sees
					// values that are at least 200 ms old.
					Message msg = dhandler.obtainMessage(); 
					msg.obj = tempFileId_f;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	msg.sendToTarget(); 
				}//while  
				// One last message lets dhandler see the final state, such as 3, and run the
				// deferred open. If the loop never ran, this is the only message sent.
				Message endmsgMessage= dhandler.obtainMessage(); 
				endmsgMessage.obj=tempFileId_f;
				endmsgMessage.sendToTarget();//下载循环结束后再通知一次，更新进度条状态
			}//run
		}.start();
	}
	/**
	 * 打开文件
	 * @param path
	 */
	private void openFile(String path)
	{
		Intent intent = new Intent();
        // Opens the file in whatever app handles its MIME type, chosen by MyDocumentType from the
        // file name.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File f = new File(path);
        String type = MyDocumentType.getMIMEType(f.getName());
        intent.setDataAndType(Uri.fromFile(f), type);
        this.startActivity(intent);
	}
	
	/**
	 * 重设当前文件夹Id为上一层文件夹Id
	 */
	public void  returnUpFolder(){
		// The parent is always looked up from the current folder's entry; the up entry's own file
		// id is not used here.
		if(!"f_0".equals(currentFileId)){
			DirEntry dirEntry=facade.getDirEntry(currentFileId,MyDocument.this);
			parentFileId=dirEntry.getParent();
			initData(parentFileId,false);
		}else{
			//if currentFileId is tree root. back ListActivity
			Intent intent = new Intent();
			intent.setClass(this, ListActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	/**
	 * 监听back按钮
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back press acts, not the repeats from a held key.
	    if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
	    	//判断点击的是back按键
	    	returnUpFolder();
	    }
		return false;
	}
	/**
	 * 获取当前文件夹的文件名
	 * @return
	 */
	private String getCurrentFileName(){
		// When the Facade has no entry for the current id, ListActivity is started and null is
		// returned, and setView puts that on the title.
		String s=null;
		DirEntry dirEntry=facade.getDirEntry(currentFileId,MyDocument.this);
		if(dirEntry == null){
			Intent intent = new Intent(MyDocument.this,ListActivity.class);
			startActivity(intent);
		}else{
			s=dirEntry.getFname();	
		}
		return s;		
	}
	
	/**
	 * 初始化进度条
	 * 	显示进度条之前，先向服务器请求关于当前文件夹的列表
	 * 	pd用来显示进度条，进度条当前名为‘currentFileName’
	 */
	private void initProgressBar(){
		// The dialog's title is the current folder's name. Its back button stops the wait and goes
		// up one level, or to ListActivity from the root.
		DirEntry dirEntry=facade.getDirEntry(currentFileId,MyDocument.this);
		String currentFileName=dirEntry.getFname();
		pd=new UProgressDialog(MyDocument.this,currentFileName);
		//添加取消按钮
		pd.setButton("返回", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ends the requestThread loop. The thread still posts to mHandler, which then
				// draws whatever is cached and skips the failure toast.
				flagProgress=false;
				//at root, go back to ListActivity
				if(currentFileId.equals("f_0")){
					Intent intent =new Intent(MyDocument.this,ListActivity.class);
					startActivity(intent);
					MyDocument.this.finish();
				}else{
					parentFileId=facade.getDirEntry(currentFileId,MyDocument.this).getParent();
					initData(parentFileId,false);
				}
			}
		});
		pd.show();
	}
	/**
	 * 初始化进度条
	 * 	pdDown用来显示下载进度条，进度条当前名为‘currentFileName’
	 */
	private void initProgressDownload(long currentFileLength,long FileLength,String downFileName){
		//如果是请求下载过来，则ID为点击项的id
		DirEntry dirEntry=facade.getDirEntry(xFileId,MyDocument.this);
		String currentFileName=dirEntry.getFname();
		pdDown=new UProgressDialogDown(MyDocument.this,currentFileName);
		pdDown.setButton("返回", new DialogInterface.OnClickListener(){
		@Override
			public void onClick(DialogInterface dialog, int which) {
				if(pdDown!=null){
					pdDown.dismiss();
					pdDown=null;
				}
				// Ends the downFile loop. Its final message finds pdDown null and does nothing, so
				// the deferred open is dropped.
				flagDownProgress=false;
					
			}
		});
		pdDown.show();
	}
	/**
	 * Handler
	 * (当已经从服务器获取完该文件夹的信息后并更新了相应的DirEntry，则网络请求检测线程发送消息，执行下面代码来
	 * 显示相应的数据列表到屏幕上)
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//根据当前文件Id的direntry得到对应的预显示的列表listDirEntry
			//进度条消失，设定新的listview, 更换左上角显示文本名称
			if (pd != null) {
				pd.dismiss();
			}
			// Order matters: setView sets the title and listeners, and initListDirEntry must fill
			// listDirEntry before getData reads it.
			setView();
			initListDirEntry();
			mData=getData();
			adapter = new MyDocumentAdapter(MyDocument.this,listDirEntry,mData);
			listView.setAdapter(adapter);
			adapter.changeAdapter();
			//	透过获取direntrys得知加载失败
			DirEntry dirEntry=facade.getDirEntry(currentFileId,MyDocument.this);
			// Only the first message after initData checks the status, and anything other than
			// STATUS_OK shows a failure toast.
			if(flagProgress){
				//第一次通过请求得到结果flag位变化
				flagProgress=false;
				assert dirEntry.getFlag();
				//状态1表示已同步
				if(DirEntry.STATUS_OK!=dirEntry.getStatus()){
					Toast.makeText(MyDocument.this,"刷新失败",1000).show();
				}
			}
		}
		
	};
	//等待目录数据加载完成后通知mHandler更新界面
	class  requestThread implements Runnable{
		@Override
		public void run() {
			// The entry is fetched once. The loop rereads its flag every second and ends when the
			// flag is true or flagProgress is cleared.
			DirEntry dirEntry=facade.getDirEntry(currentFileId,MyDocument.this);
			while(!dirEntry.getFlag()&&flagProgress){
				try {
					Thread.sleep(1000);
					} catch (InterruptedException e) {
						 e.printStackTrace();
					    }
			}//while
			mHandler.sendEmptyMessage(0);
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the share screen started from a long press. The folder id it returns is
		// loaded, and isPop is cleared so the following onRestart stays here.
		if(requestCode==1){
			String result=data.getStringExtra("currentFileId");
			initData(result,false);
			isPop=false;
		}else if (resultCode == RESULT_OK) {
			// Reads isRead from this activity's own launch intent, not from the result data.
			Intent intent =getIntent();
			Bundle b=intent.getExtras();
			boolean isRead=b.getBoolean("isRead");
			if(!isRead){
				Toast.makeText(MyDocument.this,"当前文件夹无法打开",1000).show();
			}else{
				parentFileId=facade.getDirEntry(currentFileId,MyDocument.this).getParent();
				initData(parentFileId,false);
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	//将这个类作为单例来处理
	public static MyDocument getInstance(){
		// Returns the last created activity, or a new instance made with new, which Android has
		// not started.
		if(myDocumentinstance==null){
			myDocumentinstance = new MyDocument();
		}
		//不能是空，要返回该实例
		return myDocumentinstance;
	}
	/**
	 * 获取焦点
	 * @param v
	 */
	private void getFocus(View v){
		v.setFocusable(true);
        v.requestFocus();
        //to make InputMethodManager can be opened
        v.setFocusableInTouchMode(true);
	}
}
