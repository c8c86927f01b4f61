/*
 * Wraps a WiFiSDManager for a networked SD card and turns its listener callbacks into Android
 * Handler messages. The static startSDCard builds the instance kept in sdCard, and the constructor
 * registers that instance with the manager as device, file and stream listener. Callers then
 * connect with start, read directories, and queue thumbnail, image or file loads. Callbacks are
 * relayed to handler lists grouped by topic: login handlers get device and login events, directory
 * handlers get directory, thumbnail and write events, and file handlers get loading, scan and
 * streaming events. The info, format, delete and logo events each go to a single handler slot, and
 * loads started with a handler go to that handler through fileToHandler.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.WifiInfo;
import unnamed.StreamingModeListener;
import unnamed.WiFiSDDevice;
import unnamed.DeviceListener;
import unnamed.FileLoadListener;

/*
 * 一、开发者可以通过调用回调（例：调用目录读取：回调函数：文件或目录读取）或者主动发送通知（例:调用getFolder () 获取当前目录）
 * 
 * 二、 图片读取流程：
 * 		1、初始化
 * 		2、开启SDCard（传入IP，用户名，密码）
 * 		3、 获取根目录
 * 		4、设置文件目录handler（监听文件读取）
 *		5、循环获取对应目录
 *		6、文件读取监听（此时能够获取数据文件体）
 *		7、加载图片
 * 		8、图片加载监听（onFileLoading、onFileLoaded）
 * 
 * 	三、通信
 * 		1、主动发送请求 
 * 		2、回调函数
 * 	
 * API:
 * 	getLastWriteDateTime	-	取得上一次最新拍摄文件的时间
 * 	updateWiFiInfo			-	设置WiFi配置
 * 	getWifiInfo				-	获取WiFi
 * 	checkDEVICE_READY		-	检测DeviceReady状态
 */
public class DxtWiFi implements StreamingModeListener,DeviceListener,FileLoadListener {
	/**
	 * Set by startSDCard, and each call replaces it with a new instance and manager. getNewFile
	 * calls through this field rather than this, so the field must be set before that call.
	 */
	public static DxtWiFi sdCard;
	
	//Directory
	public static final int DIRECTORY_MSG_READY=0;
	/**
	 * The directory codes from 0 to 7 are Message.what values for directoryHandlers. They reuse
	 * the same numbers as the FILE_, INFO_ and device codes, so a handler can only read them
	 * correctly if it knows which list it was added to.
	 */
	public static final int DIRECTORY_MSG_THUMBNAIL=1;						//拇指图片读取完毕
	public static final int DIRECTORY_MSG_ROOT_READY=2;						//根目录读取完毕
	public static final int DIRECTORY_MSG_ADDFILE_RESULT=3;					//添加文件返回结果
	public static final int DIRECTORY_MSG_WRITE_FILE_DONE=4;				//写入文件完毕
	public static final int DIRECTORY_MSG_DIRECTORY_ADDED=5;				//目录添加完毕
	public static final int DIRECTORY_MSG_FILE_UPLOADED=6;					//UPLOAD
	public static final int DIRECTORY_MSG_WRITE_FILE_ERROR=7;				//写入文件错误
	
	//File
	public static final int FILE_MSG_LOADING_COMPLETE=0;					//文件读取完毕
	public static final int FILE_MSG_LOADING_PROGRESS=1;					//文件读取进度
	public static final int FILE_MSG_LOADING_FAIL=6;						//文件读取失败
	/**
	 * Sent by onSDDataUpdated with no arguments or obj.
	 */
	public static final int FILE_MSG_DATA_UPDATED=2;
	public static final int FILE_MSG_LOADING_ERROR=3;
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY=4;
	public static final int FILE_MSG_FILE_SCAN=5;
	
	/**
	 * Sent by onGetTsFileTime to every file handler, with the UdriverFileInfo as obj and both args
	 * 0.
	 */
	public static final int FILE_MSG_TS_FILE_PLAY_TIME=7;					//读取TS文件播放时间
	
	//Info
	public static final int INFO_MSG_READY=0;								//信息准备就绪
	/**
	 * Goes to infoHandler with no payload; a what of 1 means something different on the other
	 * handler lists.
	 */
	public static final int OP_MODE_CHANGED=1;								//返回OP 模式
	
	//Dev
	public static final int LOGIN_RESULT=0;									//登录
	/**
	 * These device codes go to loginHandlers, not to devHandlers; devHandlers get only the 1 or 0
	 * sent by onNoReceivePacket.
	 */
	public static final int DEVICE_FOUND=1;									//WiFi连接
	public static final int DEVICE_ERROR=2;									//WiFi错误
	public static final int UNFORMATTED_ERROR=3;							//未格式化
	public static final int DEVICE_READY=4;									//WiFi就绪

	public static ArrayList images = new ArrayList();
	/**
	 * Cleared by every loadImage call before the load is queued.
	 */
	public static HashMap dataMap = new HashMap();
	/**
	 * Returned unchanged by getLibVersion.
	 */
	private final String libVer	= "lib_v1.16";
	private WiFiSDManager manager;
	public static long startTime;
	/**
	 * Cache for getLastWriteDateTime: the flag marks that firstWriteTime holds a nonzero time read
	 * from the manager.
	 */
	private boolean haveFirstWriteTime		= false;
	private long firstWriteTime				= 0L;
	/**
	 * Plain lists of Handler objects with no duplicate check. A handler added twice gets each
	 * message twice, and a remove call drops only its first occurrence.
	 */
	private ArrayList directoryHandlers		= new ArrayList();
	private ArrayList fileHandlers			= new ArrayList();
	private ArrayList devHandlers			= new ArrayList();
	/**
	 * Single slot rather than a list, so setInfoHandler replaces any earlier handler; a null slot
	 * makes the info callbacks drop their message.
	 */
	private Handler infoHandler				= null;	
	/**
	 * Receives DEVICE_FOUND, DEVICE_READY, DEVICE_ERROR, UNFORMATTED_ERROR and LOGIN_RESULT.
	 */
	private ArrayList loginHandlers			= new ArrayList();
	private Handler formatHandler			= null;
	private Handler deleteHandler			= null;
	public DisplayMetrics displayMetrics;
	public final float FileListCnt				= 10f;

    public boolean receiveNewData			= false;
    /**
     * Set true by onFileSystemConstructed, and no method here clears it; checkDEVICE_READY relies
     * on it to replay the ready message.
     */
    public boolean bDEVICE_READY 			= false;

    private Handler logodisplayHandler		= null;
	
	//map
	private HashMap fileToHandler;
	
	/**
	 * Only startSDCard calls this. fileToHandler is created before the manager is initialized and
	 * this object is registered as device, file and stream listener.
	 */
	private DxtWiFi(final Context context,boolean isCallularMode,boolean isLog,
			int lcdWidth,int lcdHeight){
		fileToHandler = new HashMap();
		
		manager = WiFiSDManager.initialize(context, false, isCallularMode, isLog,
				lcdWidth, lcdHeight);
		manager.addDeviceListener(this);
		manager.addFileListener(this);
		manager.addStreamListener(this);
	}
	
	/**
	 * Each login handler gets DEVICE_FOUND with the device as obj.
	 */
	@Override
	public void onDeviceFound(WiFiSDDevice device) {
		Iterator it = loginHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			msg = handler.obtainMessage(DEVICE_FOUND,device);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The flag is set after the loop, so handlers added later miss this message but can get it
	 * again through checkDEVICE_READY.
	 */
	@Override
	public void onFileSystemConstructed() {
		Iterator it = loginHandlers.iterator();
		Handler handler = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			handler.sendEmptyMessage(DEVICE_READY);
		}
		bDEVICE_READY = true;
	}
	
	/**
	 * Replays DEVICE_READY to the login handlers registered now. Before the file system has been
	 * constructed it sends nothing, and the message comes later from onFileSystemConstructed.
	 */
	public void checkDEVICE_READY(){
		if(bDEVICE_READY == false) return;
		
		Iterator it = loginHandlers.iterator();
		Handler handler = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			handler.sendEmptyMessage(DEVICE_READY);
		}
	}

	/**
	 * Each directory handler gets DIRECTORY_MSG_READY with the entry as obj.
	 */
	@Override
	public void onDirectoryReady(FsDirectoryEntry directory) {
		Iterator it = directoryHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			msg = handler.obtainMessage(DIRECTORY_MSG_READY,directory);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Null until onRootDirectoryReady stores it after notifying handlers; fileToFsEntry starts its
	 * walk here.
	 */
	FsDirectory rootDirectory;

	@Override
	public void onRootDirectoryReady(FsDirectory rootDir) {
		
		Iterator it = directoryHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			msg = handler.obtainMessage(DIRECTORY_MSG_ROOT_READY,rootDir);
			handler.sendMessage(msg);
		}
		rootDirectory = rootDir;
		
	}

	/**
	 * Codes 100 and 101 go out as DEVICE_ERROR, 102 as UNFORMATTED_ERROR; any other error code
	 * reaches no handler.
	 */
	@Override
	public void onDeviceError(int errorCode, String text) {
		Iterator it = loginHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		
		while(it.hasNext()){
			handler = (Handler)it.next();
			if(errorCode == 100 || errorCode == 101){
				msg = handler.obtainMessage(DEVICE_ERROR,text);
				handler.sendMessage(msg);
			}else if(errorCode == 102){
				msg = handler.obtainMessage(UNFORMATTED_ERROR,text);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Each send is wrapped in its own try, so an exception for one handler is printed and the
	 * remaining handlers are still reached.
	 */
	@Override
	public void onSDDataUpdated() {
		Iterator it = fileHandlers.iterator();
		while(it.hasNext()){
			Handler handler = (Handler)it.next();
			try{
				handler.sendMessage(handler.obtainMessage(FILE_MSG_DATA_UPDATED));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Same pattern as onSDDataUpdated, with the scanned directory passed as obj of
	 * FILE_MSG_FILE_SCAN.
	 */
	@Override
	public void onScanNewFile(FsDirectory scanDir) {
		Iterator it = fileHandlers.iterator();
		while(it.hasNext()){
			Handler handler = (Handler)it.next();
			try{
				handler.sendMessage(handler.obtainMessage(FILE_MSG_FILE_SCAN,scanDir));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Null bitmaps are dropped. The map uses the keys "file" and "image", while TS thumbnails use
	 * the same what code with the key "thumbnail", so handlers tell them apart by key.
	 */
	@Override
	public void onThumbnailImageLoaded(FsDirectoryEntry entry, Bitmap bitmap) {
		if (bitmap != null) {
			HashMap map = new HashMap();
			map.put("file", entry);
			map.put("image", bitmap);
			Iterator it = directoryHandlers.iterator();
			while (it.hasNext()) {
				Handler handler = (Handler) it.next();
				handler.sendMessage(handler.obtainMessage(
						DIRECTORY_MSG_THUMBNAIL, map));
			}
		}
	}

	/**
	 * If loadImage or loadFile recorded a handler for this entry, only that handler gets
	 * FILE_MSG_LOADING_COMPLETE with the bitmap, and the mapping is removed. Otherwise every file
	 * handler gets it. Both args are 0.
	 */
	@Override
	public void onFileLoaded(FsDirectoryEntry file, Bitmap bitmap,
			final ByteBuffer buffer) {
		
		// The lookup finds the handler only for the same entry object, or one equal to it under
		// FsDirectoryEntry's equals and hashCode.
		Handler handler = (Handler)fileToHandler.get(file);
		
		if(handler!=null){
			handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_COMPLETE,0,0,bitmap));
			fileToHandler.remove(file);
		}else{
			Iterator it = fileHandlers.iterator();
			while(it.hasNext()){
				handler = (Handler)it.next();
				handler.sendMessage(handler.obtainMessage(FILE_MSG_LOADING_COMPLETE,0,0,bitmap));
			}
		}
	}

	/**
	 * arg1 is current cast to int, which keeps only the low 32 bits, so counts above 2147483647
	 * wrap. arg2 is percentage times 100, truncated: 0.456 gives 45.6, sent as 45. The mapping is
	 * left in place so later progress keeps reaching the same handler.
	 */
	@Override
	public void onFileLoading(FsDirectoryEntry file, long current,
			float percentage) {
		
		Handler handler = (Handler)fileToHandler.get(file);
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(
					FILE_MSG_LOADING_PROGRESS, (int) current,
					(int) (percentage * 100), file));
		} else {
			Iterator it = fileHandlers.iterator();
			while (it.hasNext()) {
				handler = (Handler) it.next();
				handler.sendMessage(handler.obtainMessage(
						FILE_MSG_LOADING_PROGRESS, (int) current,
						(int) (percentage * 100), file));
			}
		}
		
	}

	/**
	 * Only a handler recorded in fileToHandler is told, and its mapping is removed; errors for
	 * unmapped files reach no handler. arg1 carries errorCode and obj carries the entry, except
	 * for code 1002, where obj carries errorText.
	 */
	@Override
	public void onFileLoadingError(FsDirectoryEntry file, int errorCode,
			String errorText) {
		
		Handler handler = (Handler)fileToHandler.get(file);
		if(handler!=null){
			Message msg = handler.obtainMessage(FILE_MSG_LOADING_ERROR,errorCode,0,file);
			if(errorCode==1002){
				msg = handler.obtainMessage(FILE_MSG_LOADING_ERROR,errorCode,0,errorText);
			}
			handler.sendMessage(msg);
			fileToHandler.remove(file);
		}
		
	}
	
	@Override
	public void onGetTsFileTime(UdriverFileInfo fileInfo, int playTime) {
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(
					FILE_MSG_TS_FILE_PLAY_TIME, fileInfo));
		}
	}

	/**
	 * Null bitmaps are dropped. The map keys are "file", holding the UdriverFileInfo, and
	 * "thumbnail".
	 */
	@Override
	public void onGetTsFileThumbnail(UdriverFileInfo fileInfo, Bitmap bitmap) {
		if (bitmap != null) {
			HashMap map = new HashMap();
			map.put("file", fileInfo);
			map.put("thumbnail", bitmap);
			Iterator it = directoryHandlers.iterator();
			while (it.hasNext()) {
				Handler handler = (Handler) it.next();
				handler.sendMessage(handler.obtainMessage(
						DIRECTORY_MSG_THUMBNAIL, map));
			}
		}
	}
	
	/**
	 * 将收到的WifiInfo信息转发给infoHandler
	 */
	@Override
	public void onWiFiInfoReceived(WifiInfo wiFiInfo) {
		if(infoHandler!=null){
			Message msg = infoHandler.obtainMessage(INFO_MSG_READY,wiFiInfo);
			infoHandler.sendMessage(msg);
		}
	}


	/**
	 * 鉴权
	 */
	@Override
	public void onAutehenticateResult(int loginState) {
		// LOGIN_RESULT carries loginState in arg1 and 0 in arg2, with no obj.
		Iterator it = loginHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		while(it.hasNext()){
			handler = (Handler)it.next();
			msg = handler.obtainMessage(LOGIN_RESULT,loginState,0);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Dropped when no info handler is set.
	 */
	@Override
	public void onWiFiOPModeChanged() {
		if(infoHandler!=null){
			Message msg = infoHandler.obtainMessage(OP_MODE_CHANGED);
			infoHandler.sendMessage(msg);
		}
	}

	/**
	 * Relays the added entry to every directory handler as DIRECTORY_MSG_ADDFILE_RESULT.
	 */
	public void onAddFileResult(FsDirectoryEntry entry) {
		Iterator it = directoryHandlers.iterator();
		while(it.hasNext()){
			Handler handler = (Handler)it.next();
			handler.sendMessage(handler.obtainMessage(DIRECTORY_MSG_ADDFILE_RESULT,entry));
		}
	}


	@Override
	public void onFileWriteDone(FsFile file) {
		Iterator it = directoryHandlers.iterator();
		while(it.hasNext()){
			Handler handler = (Handler)it.next();
			handler.sendMessage(handler.obtainMessage(DIRECTORY_MSG_WRITE_FILE_DONE,file));
		}
	}
	
	/**
	 * errType goes in arg1 and errMsg as obj.
	 */
	@Override
	public void onFileWriteError(int errType, String errMsg) {
		Iterator it = directoryHandlers.iterator();
		Handler handler = null;
		Message msg = null;
		while (it.hasNext()) {
			handler = (Handler) it.next();
			msg = handler.obtainMessage(DIRECTORY_MSG_WRITE_FILE_ERROR,
					errType, 0, errMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Must run before any other use, since the constructor is private. A second call builds a new
	 * manager and replaces the instance in sdCard.
	 */
	public static void startSDCard(Context context,boolean isCallularMode,boolean isLog,
									int lcdWidth,int lcdHeight){
		DxtWiFi.sdCard = new DxtWiFi(context, isCallularMode, isLog, lcdWidth, lcdHeight);
	}

	/**
	 * 开启WIFI文件系统,测试传入地址
	 * @param folderAddress
	 * @param pwd
	 * @param usr
	 */
	public void start(String folderAddress, String pwd, String usr) {
		// An IOException from connect is only printed; the caller gets neither an exception nor a
		// return value.
		try {
			manager.connect(folderAddress, pwd, usr);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * 更新远程地址与根目录地址
	 * @param folder
	 */
	public void updateFolder(String folder){
		manager.setRemoteAddress(folder);
	}
	
	/**
	 * 获取远程地址与根目录地址
	 * @return
	 */
	public String getFolder(){
		return manager.getRemoteAddress();
	}
	
	/**
	 * 授权
	 * @param user
	 * @param pass
	 */
	public void authenticate(String user, String pass) {
		manager.startLogin(user, pass);
	}

	/**
	 * 设置自身的IP
	 * @param myIp
	 */
	public void setMyIp(String myIp) {
		manager.setDeviceIp(myIp);
	}
	
	/**
	 * 返回自身的IP
	 * @return
	 */
	public String getMyIp() {
		return manager.getWifiAddress();
	}
	
	/**
	 * 返回根目录
	 * @return
	 */
	public FsDirectory getRootDirectory() {
		// Returns null when no device is attached or when the manager throws IOException.
		if (manager.device != null) {
			try {
				return manager.getRootDirectory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void addDirectoryHandler(Handler handler) {
		directoryHandlers.add(handler);
	}
	

	public void addFileHandler(Handler handler) {
		fileHandlers.add(handler);
	}
	
	public void addDevHandler(Handler handler) {
		devHandlers.add(handler);
	}
	
	public void setInfoHandler(Handler handler) {
		infoHandler = handler;
	}
	
	public void addLoginHandler(Handler handler){
		loginHandlers.add(handler);
	}

	public void removeLoginHandler(Handler handler) {
		loginHandlers.remove(handler);
	}

	public void removeDevHandler(Handler handler) {
		devHandlers.remove(handler);
	}
	
	public void removeDirectoryHandler(Handler handler) {
		directoryHandlers.remove(handler);
	}
	
	public void removeFileHandler(Handler handler) {
		fileHandlers.remove(handler);
	}
	
	public void removeInfoHandler() {
		infoHandler = null;
	}
	
	/**
	 * Returns nothing; the directory is only queued with the manager.
	 */
	public void getDirectory(FsDirectoryEntry directory) {
		manager.queueDirectory(directory);
	}
	
	public FsDirectoryEntry addDirectory(FsDirectory parent, String name) throws IOException {
		return manager.createDirectory(parent, name);
	}
	
	public FsDirectoryEntry addFile(FsDirectory parent, String name, File fileData) throws IOException {
		return manager.createFile(parent, name, fileData);
	}
	
	/**
	 * Needs a connected device, because manager.device is dereferenced without a check.
	 */
	public void flush() throws IOException{
		manager.device.fileSystem.flush();
	}
	
	public void WriteDataToFile(FsFile testFile,long len,ByteBuffer buffer) throws IOException{
		manager.writeFileAsync(testFile,len,buffer);
	}
	
	public void cancelDirectoryReading(FsDirectoryEntry directory){
		manager.dequeueDirectory(directory);
	}
	
	public void loadThumb(FsDirectoryEntry entry) {
		manager.queueThumbnail(entry);
	}
	
	/**
	 * Recording the handler before queuing means callbacks for this entry go to it alone. Loading
	 * the same entry again replaces the earlier handler, since HashMap.put overwrites the value.
	 */
	public void loadImage(FsDirectoryEntry entry,Handler handler,int quality,int scale) {
		dataMap.clear();
		fileToHandler.put(entry, handler);
		//call reading file
		manager.queueImageLoad(entry,quality,scale);
	}
	
	public void cancelFileLoading(FsDirectoryEntry entry){
		manager.cancelRead(entry);
	}
	
	/**
	 * The mapping is stored before queuing, as in loadImage. An exception while queuing is only
	 * printed.
	 */
	public void loadFile(final FsDirectoryEntry entry,Handler handler,long len){
		try{
			fileToHandler.put(entry, handler);
			manager.queueFileLoad(entry,len);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void loadNewShotImage(int size, int type) {
		manager.startNewestFileSearch(size, type);
	}

	public void loadNewReceiveFile() {
		manager.startNewFileScan();
	}
	
	public void SwapWiFiOPMode(boolean change, int mode){
		manager.startOpModeSwitch(change, mode);
	}
	 
	public void enablePollingWSD(boolean enable){
		manager.setPollingEnabled(enable);
	}
	
	/**
	 * The cast to FatFileSystem throws when the file system is not a FatFileSystem or is null; the
	 * exception is printed and "" is returned.
	 */
	public String getVolumeLabel(){
		if(manager.device==null) return "";
		String label = "";
		if(manager.device!=null){
			try{
				label = ((FatFileSystem)manager.device.fileSystem).getVolumeLabel();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return label;
	}
	
	/**
	 * The exFat flag is checked before the cast, so exFAT cards return "exFAT" without touching
	 * FatFileSystem. FAT12, FAT16 and FAT32 map to their names, and any other type or failure
	 * leaves "".
	 */
	public String getFatType(){
		if(manager.device==null) return "";
		String type = "";
		if(manager.device!=null){
			try{
				if(manager.device.exFat){
					return "exFAT";
				}
				FatType fatType = ((FatFileSystem)manager.device.fileSystem).getFatType();
				if(fatType==FatType.FAT12){
					type = "FAT12";
				}else if(fatType==FatType.FAT16){
					type = "FAT16";
				}else if(fatType==FatType.FAT32){
					type = "FAT32";
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		return type;
	}
	
	/**
	 * Returns 0 without a device or when getCapacity throws.
	 */
	public long getCapacity(){
		if(manager.device==null) return 0;
		long capacity = 0;
		if(manager.device!=null){
			try{
				capacity = manager.device.getCapacity();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return capacity;
	}
	/**
	 * 获取 文件系统空闲空间
	 * @return
	 */
	public long getFreeSpace(){
		// Returns 0 when no device is attached or any step throws. A file system being built is
		// waited for in 100 ms steps, up to about 120 s as on connecting; the figures come from the
		// card itself, so they are read after that wait all the same.
		if(manager.device==null) return 0;
		long space = 0;
		if(manager.device!=null){
			try{
				if(manager.device.fileSystem==null)
					for (int wait = 0; getRootDirectory() == null && wait < 1200; wait++)
						SystemClock.sleep(100);
				space = manager.getFreeSpace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return space;
	}
	
	/**
	 * 获取MAC地址
	 * @return
	 */
	public String getMacAddress(){
		// These identity getters return an empty string without a device; otherwise they read the
		// value straight from the device object.
		if(manager.device==null) return "";
		return manager.device.getMacAddress();
	}
	
	/**
	 * 获取 IP地址
	 * @return
	 */
	public String getIP(){
		if(manager.device==null) return "";
		return manager.device.getHost();
	}
	
	/**
	 * 获取WIFI 软件版本号
	 * @return
	 */
	public String getFirmwareVersion(){
		if(manager.device==null) return "";
		return manager.device.getFirmwareVersion();
	}
	
	/**
	 * 获取WIFI硬件版本
	 * @return
	 */
	public String getSubVersion(){
		if(manager.device==null) return "";
		return manager.device.getModel();
	}
	
	/**
	 * 获取WIFI 基本参数
	 */
	public void getWifiInfo(){
		// Only starts the read. onWiFiInfoReceived forwards any WifiInfo it receives to
		// infoHandler as INFO_MSG_READY.
		manager.startWifiInfoRead();
	}
	
	/**
	 * 设置WIFI 基本参数
	 */
	public void updateWiFiInfo(WifiInfo info) {
		manager.startWifiInfoWrite(info);
	}
	
	public void checkVideoStreamability(FsDirectoryEntry entry) {
		manager.notifyStreaming(entry);
	}
	
	/**
	 * canStream goes in arg1 as 1 or 0, and the entry as obj.
	 */
	@Override
	public void onStreamingModeCallback(FsDirectoryEntry entry,
			boolean canStream) {
		Iterator it = fileHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(
					FILE_MSG_VIDEO_STREAMING_CAPABILITY, canStream ? 1 : 0, 0,
					entry));
		}
	}
	
	/**
	 * 返回连接状态
	 * @return
	 */
	public boolean isCardConnected(){
		return manager.device!=null;
	}
	
	/**
	 * 返回设备及其文件系统是否已就绪
	 * @return
	 */
	boolean isFileSystemReady(){
		return (manager.device!=null&&manager.device.fileSystem!=null);
	}
	
	/**
	 * 写入文件到流
	 * @param output
	 * @param entry
	 * @param len
	 * @param readLen
	 * @throws IOException
	 */
	public void writeFileTo(OutputStream output,FsDirectoryEntry entry,long len,long readLen) throws IOException {
		manager.sendFileData(output, entry, len, readLen);
	}
	
	/**
	 * After this, manager is null, so every method here that dereferences manager throws
	 * NullPointerException, apart from isAPMode, which returns false. startSDCard is needed to get
	 * a working instance again.
	 */
	public void closeDevice(boolean backFrom) {
		manager.closeDevice(backFrom);
		manager=null;
	}
	
	public void setUserAccount(String userAccount,String passWord){
		manager.setCredentials(userAccount,passWord);
	}
	
	public boolean isAPMode(){
		if(manager==null) return false;
		if(manager.device==null) return false;
		return manager.device.isApMode();
	}
	
	/**
	 * 写入文件到流
	 * @param output
	 * @param path
	 * @param len
	 * @throws IOException
	 */
	public void writeFileTo(OutputStream output,String path,long len) throws IOException {
		manager.readPath(output,path,len);
	}
	
	public boolean writeDataStart(){
		return WiFiSDManager.waitWriteAck();
	}
	
	public void writeDataStop(){
		WiFiSDManager.sendWriteDone();
	}
	
	/**
	 * Sends DIRECTORY_MSG_FILE_UPLOADED with the given directory as obj to every directory
	 * handler.
	 */
	public void fileUploaded(FsDirectory rootDirectory) {
		Iterator it = directoryHandlers.iterator();
		while (it.hasNext()) {
			Handler handler = (Handler) it.next();
			handler.sendMessage(handler.obtainMessage(
					DIRECTORY_MSG_FILE_UPLOADED, rootDirectory));
		}
	}
	
	/**
	 * Integer division drops the milliseconds: 1234567 becomes 1234, then 1234000.
	 */
	public void setWriteFileStartTime(long time){
		time /= 1000;
		time *= 1000;
		manager.setWriteFileStartTime(time);
	}
	
	/**
	 * The first nonzero getLastWriteTime result is cached. If it returns 0, the current time is
	 * used and the flag is reset, so the next call tries again. With reset set, the cached value
	 * is returned and passed to setMinCreateTime; otherwise a fresh count is returned.
	 */
	public long getLastWriteDateTime(boolean reset) {
		long lastCreateTime = 0;
		// The cache is filled on the first call even when reset is false, so a later call with
		// reset returns the time the manager reported at that first call.
		if(!haveFirstWriteTime){
			haveFirstWriteTime = true;
			firstWriteTime = manager.getLastWriteTime();
			if(firstWriteTime==0){
				firstWriteTime = System.currentTimeMillis();
				haveFirstWriteTime = false;
			}
		}
		if (reset){
			lastCreateTime = firstWriteTime;
			manager.setMinCreateTime(lastCreateTime);
		}else{
			lastCreateTime = manager.getLastWriteTime();
		}
		
		return lastCreateTime;
	}
	
	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}
	
	public DisplayMetrics getDisplayMetrics(){
		return this.displayMetrics;
	}
	
	/**
	 * Any exception is printed and not passed on.
	 */
	public void chkPreWriteStatus(){
		try {
			manager.requestFreeClusters();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The minimum create time is set from the cached first write time before the scan starts, so
	 * the scan starts with that minimum already set.
	 */
	public void getNewFile(){
		sdCard.getLastWriteDateTime(true);
		sdCard.loadNewReceiveFile();
	}

	public boolean compareDirectory(FsDirectory a1, FsDirectory a2) {
		return manager.isSameDirectory(a1, a2);
	}
	
	/**
	 * devHandlers get what 1 when packetOnFrozen is true and 0 otherwise, with no args or obj.
	 * Each send is wrapped in its own try.
	 */
	@Override
	public void onNoReceivePacket(boolean packetOnFrozen) {
		Iterator it = devHandlers.iterator();
		while(it.hasNext()){
			Handler handler = (Handler)it.next();
			try{
				handler.sendMessage(handler.obtainMessage(packetOnFrozen?1:0));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	public boolean getRootDirectoryReady(){
		return manager.isFsReady();
	}

	public void setLogoDisplayHandler(Handler logodisplayHandler) {
		this.logodisplayHandler = logodisplayHandler;
	}

	public void removeLogoDisplayHandler() {
		this.logodisplayHandler = null;
	}
	
	/**
	 * datas must not be null. Decoding runs even when no logo handler is set. If the bytes cannot
	 * be decoded, decodeByteArray returns null, and null is sent as obj with what 1.
	 */
	@Override
	public void onDisplayLogo(byte[] datas) {
		Bitmap bmp = BitmapFactory.decodeByteArray(datas, 0, datas.length);
		if (logodisplayHandler != null) {
			Message msg = logodisplayHandler.obtainMessage(
					1, bmp);
			logodisplayHandler.sendMessage(msg);
		}
	}

	public boolean isSupportLogo() {
		return manager.isLogoSupported();
	}
	
	/**
	 * 清除批量读取时未完全读取下来的缓存
	 */
	public void clearBuffer(){
		manager.clearSectorCache();
	}
	
	public String getLibVersion(){
		return libVer;
	}
	
	public FileSizeInfo calculateFileUseSize(String filePath, long fileSize) {
		return manager.getFileSizeInfo(filePath, fileSize);
	}
	
	/**
	 * Returns the manager's free cluster count as is, unlike getFreeSpace.
	 */
	public long getFreeSize() {
		return manager.getFreeClusterCount();
	}
	
	/**
	 * Needs rootDirectory, which onRootDirectoryReady sets. The walk descends one folder for each
	 * segment between slashes; the name after the last slash is never walked, and the file itself
	 * is matched by getFileName. Returns null when the final directory holds no file with that
	 * name.
	 */
	public FsDirectoryEntry fileToFsEntry(UdriverFileInfo fileInfo) {
		FsDirectoryEntry fileEntry = null;
		
		String filePath = fileInfo.getFilePath();
		int firstIndex = -1;
		int lastIndex = -1;
		FsDirectory directory = rootDirectory;
		while(true) {
			// For "/A/B/f": the first pass cuts "A" and leaves "/B/f", the second cuts "B" and
			// leaves "/f", then indexOf("/", 1) returns -1 and the loop ends.
			firstIndex = filePath.indexOf("/");
			lastIndex = filePath.indexOf("/", firstIndex + 1);
			if(lastIndex < 0) {
				break;
			}
			
			String folderName = filePath.substring(firstIndex + 1, lastIndex);
			filePath = filePath.substring(lastIndex);
			
			Iterator it = directory.iterator();
			while (it.hasNext()) {
				FsDirectoryEntry entry = (FsDirectoryEntry) it.next();
				if(entry.isDirectory()) {
					if(entry.getName().equals(folderName)) {
						try {
							directory = entry.getDirectory();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
		
		String fileName = fileInfo.getFileName();
		Iterator iter = directory.iterator();
		while (iter.hasNext()) {
			FsDirectoryEntry entry = (FsDirectoryEntry) iter.next();
			if(entry.isFile()) {
				if(entry.getName().equals(fileName)) {
					fileEntry = entry;
					break;
				}
			}
		}
		
		return fileEntry;
	}
	
	 public void setFormatHandler(Handler handler){
    	formatHandler = handler;
    }
    
    public void clrFormatHandler(){
    	formatHandler = null;
    }
    
    public void setdeleteHandler(Handler handler){
    	deleteHandler = handler;
    }
    
    public void clrDeleteHandler(){
    	deleteHandler = null;
    }
    
	/**
	 * result becomes what, with count in arg1 and total in arg2.
	 */
	@Override
	public void onFormatResult(int result, int count, int total) {
		Handler handler = formatHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(result, count, total);
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Only result is passed on, as what; both args are 0.
	 */
	@Override
	public void onDeleteFileResult(int result, int count, int total) {
		Handler handler = deleteHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(result, 0, 0);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 格式化
	 */
	public void formatSDCard(){
		manager.startFormat();
	}
	
	public void deleteFile(FsDirectoryEntry entry){
		manager.startDelete(entry);
	}
	
	public void loadTsPlayTime_Thumbnail(FsDirectoryEntry entry,UdriverFileInfo fileInfo) {
		manager.queueFileInfo(entry, fileInfo);
	}
	
	/**
	 * Uses reflection on StorageManager.getVolumeList and StorageVolume. Returns the path of the
	 * first volume whose isRemovable matches removable, or null when none matches or a reflection
	 * step throws.
	 */
	public String getStoragePath_AndroidM(Context mContext, boolean removable) {
		StorageManager storageManager = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
		try {
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = storageManager.getClass().getMethod(
					"getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			Object result = getVolumeList.invoke(storageManager);
			// Array.getLength reads the length of the array returned by reflection without needing
			// its element type at compile time.
			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String) getPath.invoke(storageVolumeElement);
				boolean remove = (Boolean) isRemovable
						.invoke(storageVolumeElement);
				if (removable == remove) {
					return path;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void enableWifiWithCallularIsActivity(){
		manager.registerWifiNetworkCallback();
	}
	
	public void stopGetTsThumbnail() {
		manager.pauseTsInfo();
	}

	public void continueGetTsThumbnail() {
		manager.resumeTsInfo();
	}
	
	/**
	 * Static, so it works without a started instance or manager.
	 */
	public static LocalTsParser getLocalTsTimeThumbnail(File file) {
		return WiFiSDManager.parseTsFile(file);
	}
	
	public void enableTsThumbnailScale(int scaleNum) {
		manager.setSampleSize(scaleNum);
	}

    public void turnOnUsb(){
    	manager.startUsbOn();
    }
    
    public void turnOffUsb(){
    	manager.startUsbOff();
    }
    
    public void setHeartBeatPacketInterval(int interval) {
		manager.setHeartbeatInterval(interval);
	}
	
	public void stopHeartBeatPacket() {
		manager.pauseHeartbeat();
	}
	
	public void startHeartBeatPacket() {
		manager.resumeHeartbeat();
	}
}
