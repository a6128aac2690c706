/*
 * Keeps an in-memory catalogue of media metadata grouped by host and by picture, audio or video
 * kind. The catalogue is loaded from per-host ".mdb" files in the data directory when the instance
 * is built, and written back through save. Submitted URIs go to a short-lived thread that puts
 * those still lacking metadata or thumbnails at the front of a shared download queue. A one-thread
 * executor then takes one URI per run, fills in metadata, writes a thumbnail and schedules the
 * next run, and a Handler tells registered listeners about each URI that produced a result.
 * syncObject guards both queues, mediaItemPool's own monitor guards the catalogue, and servers is
 * locked while ListenThread adds SMB hosts to it.
 */
package com.mellaro.shared.media;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.ServerItem;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dslr.core.PTPObjectInfo;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.image.ImageUtils;
import com.mellaro.shared.image.tiff.ImageDecoder;
import com.mellaro.shared.settings.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MediaCenter {
	/**
	 * Created lazily by instance(); removeMetadataByURLs reads it directly, so instance() must
	 * have run before that static method is called.
	 */
	private static MediaCenter _instance = null;

	/**
	 * Keys of each host's inner table; every key maps to one list of MediaMetadata.
	 */
	private static final String	METADATA_KEY_PICTURE	= "METADATA_KEY_PICTURE";
	private static final String	METADATA_KEY_AUDIO		= "METADATA_KEY_AUDIO";
	private static final String	METADATA_KEY_VIDEO		= "METADATA_KEY_VIDEO";

	private static final int	BROADCAST_PORT			= 5327;
	private static final int	DLNA_PORT				= 1900;
	
	/**
	 * Tag written before each record in a .mdb file; 0 ends the record stream, and the other
	 * values are only compared for equality.
	 */
	private static final int	MEDIA_TYPE_NONE			= 0;
	private static final int 	MEDIA_TYPE_PICTURE		= 1;
	private static final int 	MEDIA_TYPE_AUDIO		= 2;
	private static final int 	MEDIA_TYPE_VIDEO		= 4;

	/**
	 * Values of Message.what handled by uiHandler.
	 */
	private static final int 	MSG_SERVER_CHANGED		= 100;
	private static final int	MSG_RENDERER_CHANGED	= 200;
	
	private static final int	MSG_MEDIA_PROCESSED		= 4096;
	
	private static final String TAG = "MediaCenter";

	private boolean						downloading;
	private List<Uri>					downloadQueue;
	private List<Uri>					processedQueue;
	Hashtable<String, Date>				updatedList;
	/**
	 * Host name, or "localhost" for file URIs, maps to a kind key, which maps to the list of
	 * entries for that host and kind.
	 */
	private Hashtable<String, Hashtable<String, List<MediaMetadata>>>	mediaItemPool;
	/**
	 * With one thread the executor processes URIs strictly one after another; each
	 * MediaCacheThread schedules the next one itself.
	 */
	private final int					MAX_POOL_SIZE			= 1;
	private MediaServerListener			mediaServerListener;
	@SuppressLint("HandlerLeak")
	private Handler	uiHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			if(msg.what == MSG_SERVER_CHANGED){
				if(mediaServerListener != null){
					mediaServerListener.mediaServerChanged();
				}
			}
			if(msg.what == MSG_RENDERER_CHANGED){
				if(mediaServerListener != null){
					mediaServerListener.mediaRendererChanged();
				}
			}
			// obj is the Uri put there by MediaCacheThread.run after processMediaUrl returned
			// true.
			if(msg.what == MSG_MEDIA_PROCESSED){
				Uri url = (Uri)msg.obj;
				// Callbacks run on a copy taken under the listeners lock, so a listener may add or
				// remove listeners from inside onMediaProcessed.
				List<OnMediaCenterListener> snapshot;
				synchronized (listeners) {
					snapshot = new ArrayList<OnMediaCenterListener>(listeners);
				}
				for (OnMediaCenterListener listener : snapshot) {
					listener.onMediaProcessed(url);
				}
			}
		}
	};
	
	private Object								syncObject		= new Object();
	
	public static MediaCenter instance(){
		if (_instance == null) {
			_instance = new MediaCenter();
		}
		return _instance;
	}
	
	/**
	 * Field initialisers, including listeners, executor and servers declared further down, run
	 * before this body.
	 */
	private MediaCenter() {
        loadMetadata();
	}
	
	private List<OnMediaCenterListener> listeners = new ArrayList<OnMediaCenterListener>(); 
	
	public interface OnMediaCenterListener {
		void onMediaProcessed(Uri url);
		void onMediaScanningFinished();
	}
	
	public void addListener(OnMediaCenterListener listener){
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(OnMediaCenterListener listener){
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
    private ImageUtils			rawUtils = new ImageUtils();
    private ThreadPoolExecutor 	executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(MAX_POOL_SIZE);
 
    private List<ServerItem>	servers = new ArrayList<ServerItem>();
    private boolean				searching = false;

    private void loadMetadata(){
        this.downloadQueue 	= new ArrayList<Uri>();
        this.processedQueue = new ArrayList<Uri>();
        this.downloading 	= false;
        this.updatedList 	= new Hashtable<String, Date>();

        this.mediaItemPool 	= new Hashtable<String, Hashtable<String,List<MediaMetadata>>>();
        String dataFolder 	= Setting.instance().getDataDir();
        
        File f = new File(dataFolder);
        try {
        	File[] mdbs = f.listFiles();
        	// Null when the data folder is missing or not a directory; the catalogue then stays
        	// empty.
        	if (mdbs == null) return;
			for (File mdb : mdbs) {
				if (mdb.isDirectory()) continue;
				if (mdb.getName().toLowerCase().endsWith(".mdb")) {
					try {
						String serverName 	= mdb.getName().substring(0, mdb.getName().length() - 4);
						String hostPath 	= "webdav://" + serverName + "/";
						if (TextUtils.equals("localhost", serverName)) {
							hostPath = "file://" + "/";
						}
		
                        Uri hostUrl = Uri.parse(hostPath);
						List<MediaMetadata> musicList = new ArrayList<MediaMetadata>();
						List<MediaMetadata> pictureList = new ArrayList<MediaMetadata>();
						List<MediaMetadata> videoList = new ArrayList<MediaMetadata>();
		
						Hashtable<String, List<MediaMetadata>> metadata = new Hashtable<String, List<MediaMetadata>>();
						metadata.put(METADATA_KEY_PICTURE, pictureList);
						metadata.put(METADATA_KEY_AUDIO, musicList);
						metadata.put(METADATA_KEY_VIDEO, videoList);
		
						// The whole file is buffered and parsed from memory, so the file handle is
						// closed before parsing starts.
						byte[] fileBuffer = new byte[(int)mdb.length()];
						FileInputStream	fis = new FileInputStream(mdb);
						fis.read(fileBuffer);
						fis.close();
						
						ByteArrayInputStream bais = new ByteArrayInputStream(fileBuffer);
						DataInputStream	dis = new DataInputStream(bais);
						// Parsing stops at a 0 tag or at the end of the data; a record with any
						// other unknown tag is read but stored in no list.
						while (dis.available() > 0) {
							int mark = dis.readInt();
							if (mark == MEDIA_TYPE_NONE) break;
							MediaMetadata newItem = new MediaMetadata(dis);
							newItem.url = Utils.urlWithFullPath(hostUrl, newItem.path);
							if (mark == MEDIA_TYPE_PICTURE) {
								pictureList.add(newItem);
							}
							if (mark == MEDIA_TYPE_AUDIO) {
								musicList.add(newItem);
							}
							if (mark == MEDIA_TYPE_VIDEO) {
								videoList.add(newItem);
							}

						}
						dis.close();
						bais.close();
		
						mediaItemPool.put(serverName, metadata);
		
					} catch (Exception e) {
						// A file that fails to parse is deleted, and its host gets no entry in the
						// pool.
						mdb.delete();
					}
				}
			}

        } catch (Exception e1) {
			e1.printStackTrace();
			// If listing the folder throws, the folder path itself is deleted.
			f.delete();
		}
    }
	
	/**
	 * Writes one .mdb file for each host key currently in the pool.
	 */
	public void saveAll(){
		if (mediaItemPool == null) return;
		Enumeration<String> serverEnum = mediaItemPool.keys();
		if (!serverEnum.hasMoreElements()) return;
		String serverName = serverEnum.nextElement();
		if (serverName != null) {
			save(serverName);
		}
		while(serverEnum.hasMoreElements()){
			serverName = serverEnum.nextElement();
			if (serverName != null) {
				save(serverName);
			}
		}
	}
	
	/**
	 * Builds the whole file in memory in the format loadMetadata reads: pictures tagged 1, audio
	 * tagged 2, video tagged 4, then a closing 0. The result overwrites any existing file for the
	 * host. I/O errors are printed and not rethrown.
	 */
	public void save(final String serverName) {
		String savePath = Setting.instance().getDataDir()+"/"+ serverName + ".mdb";

		try{
			ByteArrayOutputStream objectBuffer = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(objectBuffer);
			List<MediaMetadata> photos = allPhotosForServer(serverName);
			for(MediaMetadata photo : photos){
				dos.writeInt(MEDIA_TYPE_PICTURE);
				photo.writeToStream(dos);
			}
			// The list is a copy made by allPhotosForServer, so clearing it leaves the catalogue
			// untouched.
			photos.clear();

			List<MediaMetadata> musics = allMusicForServer(serverName);
			for(MediaMetadata music : musics){
				dos.writeInt(MEDIA_TYPE_AUDIO);
				music.writeToStream(dos);
			}
			musics.clear();
			
			List<MediaMetadata> videos = allVideosForServer(serverName);
			for(MediaMetadata video : videos){
				dos.writeInt(MEDIA_TYPE_VIDEO);
				video.writeToStream(dos);
			}
			videos.clear();
			
			dos.writeInt(MEDIA_TYPE_NONE);
	        
			dos.flush();
	        FileOutputStream fos = new FileOutputStream(savePath);
	        try {
	        	fos.write(objectBuffer.toByteArray());
	        	fos.flush();
	        } finally {
	        	fos.close();
	        }
	        dos.close();
	        objectBuffer.close();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * After this, metadataForURL recreates entries with updated false, so every URI is processed
     * again on its next submission.
     */
    public void clearCache(){
    	synchronized (mediaItemPool) {
    		mediaItemPool.clear();
    	}
    }

    /**
     * URIs with the "ptp" scheme are dropped, and an empty remainder starts no thread.
     */
    public void addMediaURLsToDownloadQueue(List<Uri> urls){
    	List<Uri> webdavUrls = new ArrayList<Uri>();
    	for (Uri url : urls) {
			if (!TextUtils.equals("ptp",url.getScheme())) {
				webdavUrls.add(url);
			}
		}
		if(webdavUrls.size()>0){
			startProcessMedia(webdavUrls);
		}
    }
    public void addMediaURLToDownloadQueue(Uri url){
    	if (TextUtils.equals("ptp", url.getScheme())) {
			return;
		}
    	List<Uri> urls = new ArrayList<Uri>();
		urls.add(url);
		startProcessMedia(urls);
    }
    
    /**
     * Unlike addMediaURLToDownloadQueue, this also passes "ptp" URIs on.
     */
    public void appendMediaURLToDownloadQueue(Uri url){
    	List<Uri> urls = new ArrayList<Uri>();
		urls.add(url);
		startProcessMedia(urls);
    }

    /**
     * Only pending URIs are dropped; a URI already taken by the worker finishes normally.
     */
    public void clearQueue(){
    	synchronized(syncObject){
			downloadQueue.clear();
    	}
    }
    
	/**
	 * Each task handles at most one URI, so the chain of tasks ends once a run finds the queue
	 * empty.
	 */
	private void executeNewMediaOperation(){
		MediaCacheThread mediaCacheThread = new MediaCacheThread();
		executor.execute(mediaCacheThread);
	}
	
    /**
     * A new plain thread per batch does the queue insertion, so the caller never waits on
     * syncObject or on file checks.
     */
    private void startProcessMedia(List<Uri> imageUrls){
		AddMediaUrlsToQueueThread mediaInsertThread = new AddMediaUrlsToQueueThread(imageUrls);
		Thread runnable = new Thread(mediaInsertThread);
		runnable.start();
	}
    
    /**
     * Returns the live list, not a copy; ListenThread appends to it while holding its monitor.
     */
    public List<ServerItem> getServers() {
    	return this.servers;
    }
    
	private class MediaCacheThread implements Runnable {
		/**
		 * Returns true when audio or video metadata was found or a picture thumbnail was written.
		 * Both branches write to a temporary file and rename it to the thumbnail path. The
		 * metadata object is the pool's own entry, so fields set here are written out by the next
		 * save.
		 */
		private boolean processMediaUrl(Uri url){
			boolean cached = false;
			
			Setting.FileType ft = Setting.detectFileType(url);
			String mediaMetaDataPath = Setting.instance().getMediaMetaDataPath(url);
            String previewImagePath = Setting.instance().getMediaThumbnailPath(url);
            Setting.instance().getImageCachePath(url);
            
            MediaMetadata metadata = metadataForURL(url);
            // A fresh UUID name gives each call its own temporary file, and its parent folder is
            // created first.
            String tmp = Setting.instance().getTemporaryDir() + "/" + UUID.randomUUID().toString() + ".jpg";
            
            File f = new File(tmp).getParentFile();
            if (!f.exists()) f.mkdirs();
            f = new File(tmp);
            
            // Audio or video is read only when its entry is not yet updated and no metadata file
            // exists; short-circuiting keeps metadata from being touched for other types.
            if ((ft == Setting.FileType.Audio ||
            	 ft == Setting.FileType.Audio_Ex ||
            	 ft == Setting.FileType.Video ||
            	 ft == Setting.FileType.Video_Ex) && !metadata.updated && !new File(mediaMetaDataPath).exists()){
            	Log.d(TAG, "Processing: " +  url.toString());
				MediaThumbnail mediaThumbnail = new MediaThumbnail(url);
            	Log.d(TAG, "Processed: " +  url.toString());
				if(mediaThumbnail.hasMetadata()){
					metadata.title = mediaThumbnail.title;
					metadata.artist = mediaThumbnail.artist;
					metadata.album = mediaThumbnail.album;
					metadata.duration = mediaThumbnail.duration;
					metadata.width = mediaThumbnail.width;
					metadata.height = mediaThumbnail.height;

					com.mellaro.shared.file.IFileStream stream = FileHandle.fileStreamForURL(url);
					FileItem item = stream.getFileItem(url);
					metadata.copy(item);
					metadata.updated = true;

					// Scales so the shorter side is at most 480 while keeping the aspect ratio:
					// 1440x960 gives mult 0.5 and a 720x480 frame.
					if(mediaThumbnail.width > 0 && mediaThumbnail.height > 0){
						int w = mediaThumbnail.width;
						int h = mediaThumbnail.height;
						if(Math.min(w, h)>480){
							double mult = 480.0/(double)Math.min(w, h);
							w = (int)((double)w * mult);
							h = (int)((double)h * mult);
						}

						// The frame is taken at a random time between 0 and the duration.
						double time = new Random().nextDouble() * mediaThumbnail.duration;
						mediaThumbnail.saveImage(time, tmp, w, h);
					}
					
					f = new File(tmp);
					if(f.exists()){
			            try{
			            	File destination = new File(previewImagePath);
			            	// An older thumbnail is removed, or missing parent folders are
			            	// created, so the rename can succeed.
			            	if(destination.exists()){
			            		destination.delete();
			            	} else {
			            		destination.getParentFile().mkdirs();
			            	}
			            	f.renameTo(destination);
			            } catch (Exception e){ }
					}
					// Set once metadata was found, whether or not a frame image was saved.
					cached = true;
				}
				mediaThumbnail.close();

				Log.d(TAG, "metadataForURL:" +  url.getPath());
			}
			
			if(ft == Setting.FileType.Picture || ft == Setting.FileType.Picture_Ex){
            	//obrázek zkus vygenerovat náhled
				
				File previewFile = new File(previewImagePath);
            	// Pictures are redone when the entry is not yet updated or when the thumbnail file
            	// is missing; an existing thumbnail is deleted first.
            	if(!metadata.updated || !previewFile.exists()){
					if (previewFile.exists()) {
						previewFile.delete();
					} else {
						File parentFolder = previewFile.getParentFile();
						parentFolder.mkdirs();
					}
					try{
						com.mellaro.shared.file.IFileStream stream = FileHandle.fileStreamForURL(url);
						FileItem item = stream.getFileItem(url);
						metadata.copy(item);
						// Set before decoding, so a failed decode still leaves updated true, but
						// the missing thumbnail file brings the picture back here on a later call.
						metadata.updated = true;

						// The decoder supplies the dimensions and writes the thumbnail, with the
						// argument 360, into the temporary file.
						ImageDecoder decoder = new ImageDecoder(url, metadata);
						try {
							metadata.width = decoder.getWidth();
							metadata.height = decoder.getHeight();
							cached = decoder.saveThumbnailToPath(Uri.fromFile(f), 360);
						} finally {
							decoder.close();
						}

						if (cached) {
							f.renameTo(previewFile);
							Log.d(TAG, "save thumbnail:" + previewFile.toString());
						}

					} catch (Exception e){
						Log.w(TAG, "thumbnail failed: " + url.toString(), e);
					}
				}
			}
			
			return cached;
		}
		
        /**
         * Moves the head of the queue into processedQueue under the lock, so urlExists still sees
         * the URI while it is processed outside the lock. It then removes the URI, notifies
         * listeners if the result is true, and queues the next task.
         */
        public void run() {
    		Setting.setWake(true);
    		
			Uri currentUrl = null;
			boolean cached = false;
			synchronized(syncObject){
				if(downloadQueue.size() > 0){
					currentUrl = downloadQueue.get(0);
					processedQueue.add(currentUrl);
					downloadQueue.remove(currentUrl);
				}
			}
			if(currentUrl != null){
				cached = processMediaUrl(currentUrl);
				synchronized(syncObject){
					processedQueue.remove(currentUrl);
				}
				if(cached){
					Message msg = new Message();
					msg.what = MSG_MEDIA_PROCESSED;
					msg.obj = currentUrl;
					uiHandler.sendMessage(msg);
				}
				
				// Submitted from inside the single worker, so the new task runs only after this
				// one returns.
				executeNewMediaOperation();
			}
			
    		Setting.setWake(false);
        }
	}
	
	/**
	 * Takes the lowest byte first: 0x0100A8C0 gives the bytes 192, 168, 0, 1.
	 */
	public byte[] intToIPAddress(int i){
		byte[] result = new byte[4];
        result[0] = (byte)(i >>> 0);
        result[1] = (byte)(i >>> 8);
        result[2] = (byte)(i >>> 16);
        result[3] = (byte)(i >>> 24);
        return result;
	}
	
	/**
	 * Repeatedly sweeps hosts 1 to 254 of the Wi-Fi address's last octet, skipping its own, with a
	 * UDP query to port 137. Each reply adds an SMB ServerItem unless one with the same host is
	 * already listed; a new entry posts MSG_SERVER_CHANGED.
	 */
	private class ListenThread extends Thread {
		public void run() {
			String app = Build.MODEL;
			byte[] replyBuffer = new byte[1024]; 
			// NetBIOS name query for the wildcard name "*"
			byte[] nameQuery = new byte[] {
					(byte)0x7e, (byte)0xc1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 32, 67, 75, 65, 65,
					65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
					65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
					65, 65, 65, 65, 65, 0, 0, 33, 0, 1};
			
			DatagramPacket replyPacket = new DatagramPacket(replyBuffer, replyBuffer.length);
			MulticastSocket socket = null;
			try {
				socket = new MulticastSocket();
				socket.setBroadcast(true);
				socket.setReceiveBufferSize(8192);
				socket.setSendBufferSize(8192);
				// The 50 ms receive timeout bounds each host's wait, so one sweep of 253 hosts
				// waits about 12.65 s at most, followed by a 5 s pause.
				socket.setSoTimeout(50);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
			
			while(true){
				
				try {
					byte[] localAddress = Utils.getWiFiAddress().getAddress();
					// Masking turns the signed byte into 0 to 255, so a last octet of 200 is not
					// seen as -56.
					int lastpart = localAddress[3] & 0x000000FF;
					for (int address = 1; address <= 254; address++) {
						if (address == lastpart) continue;
						
						try {
							// The same array is overwritten with each target's last octet.
							localAddress[3] = (byte) address;
							DatagramPacket sendPacket = new DatagramPacket(nameQuery, 0, nameQuery.length, InetAddress.getByAddress(localAddress), 137);
							socket.send(sendPacket);
							
							replyPacket = new DatagramPacket(replyBuffer, 0, replyBuffer.length, InetAddress.getByAddress(localAddress), 137);
							socket.receive(replyPacket);
							replyPacket.getData();
							ServerItem serverItem = new ServerItem(ServerItem.ServerType.SMB);
							if(TextUtils.isEmpty(serverItem.title)){
								serverItem.title = serverItem.host;
							}
							boolean exists = false;
							synchronized (servers) {
								for (ServerItem child : servers) {
									if (child.getServerType() == ServerItem.ServerType.SMB) {
										if (TextUtils.equals(child.host, serverItem.host)) {
											exists = true;
											break;
										}
									}
								}
								if(!exists){
									servers.add(serverItem);
								}
							}
							if(!exists){
								uiHandler.sendEmptyMessage(MSG_SERVER_CHANGED);
							}
						} catch (Exception e) {
						}
					}
					
					Thread.sleep(5000);
					continue;
				} catch (Exception e) {
				}
				
				// Reached when the sweep throws, for example when no Wi-Fi address is available;
				// an exception from this sleep is the only way the loop ends.
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
	private class AddMediaUrlsToQueueThread implements Runnable {
		private List<Uri> items;
		
		/**
		 * Copies the given list, so the caller can change its own list afterwards; null gives an
		 * empty batch.
		 */
		public AddMediaUrlsToQueueThread(List<Uri> newItems){
			items = new ArrayList<Uri>();
			if(newItems != null){
				items.addAll(newItems);
			}
		}

		/**
		 * Compares string forms against both pending and in-flight URIs; callers must hold
		 * syncObject, as run does.
		 */
		private boolean urlExists(Uri url){
			boolean result = false;
			for (Uri item : downloadQueue) {
				if(TextUtils.equals(item.toString(), url.toString())){
					result = true;
					break;
				}
			}
			
			if(result == false){
				for(Uri item : processedQueue){
					if(TextUtils.equals(item.toString(), url.toString())){
						result = true;
						break;
					}
				}
			}
			return result;
		}

		public void run() {
			synchronized(syncObject){
				// Walking backwards while inserting at index 0 keeps the batch's order at the
				// head: [a, b, c] inserts c, then b, then a, giving a, b, c ahead of older
				// entries.
				for(int i=items.size()-1;i>=0;i--){
					Uri item = items.get(i);

					Setting.FileType fileType = Setting.detectFileType(item.getLastPathSegment());
					MediaMetadata metadata = MediaCenter.instance().metadataForURL(item);

					// Only the media types handled by metadataForURL get an entry; others are
					// skipped.
					if(metadata == null){
						continue;
					}

					if(!metadata.updated) {
						downloadQueue.add(0, item);
					} else {
						// Updated audio is queued again only when its metadata file is missing and
						// the URI is not already pending or in flight.
						if (fileType == Setting.FileType.Audio || fileType == Setting.FileType.Audio_Ex) {
							String metaDataPath = Setting.instance().getMediaMetaDataPath(item);
							if(!new File(metaDataPath).exists()){
								if(!urlExists(item)){
									downloadQueue.add(0, item);
								}
							}
						}
						
						// Updated pictures, raw pictures and videos are queued again when either
						// the cached image or the thumbnail file is missing.
						if(fileType == Setting.FileType.Picture || 
					       fileType == Setting.FileType.Picture_Raw ||
					       fileType == Setting.FileType.Video ||
					       fileType == Setting.FileType.Video_Ex){
							String imagePath = Setting.instance().getImageCachePath(item);
							String previewPath = Setting.instance().getMediaThumbnailPath(item);
							if(!new File(imagePath).exists() || !new File(previewPath).exists()){
								if(!urlExists(item)){
									downloadQueue.add(0, item);
								}
							}
						}
					}
				}
			}
			
			// Tops the executor up to its maximum; with one thread, a busy worker means no new
			// task, and the running chain picks up the new entries.
			int activeCount = executor.getActiveCount();
			int poolSize 	= executor.getMaximumPoolSize();
			if(activeCount < poolSize){
				for (int i = 0; i < poolSize - activeCount; i++) {
					executeNewMediaOperation();
				}
			}
		}
	}
	
	/**
	 * A URI whose encoded form ends in "/" is treated as a folder, and every entry of every kind
	 * whose path starts with its path is removed. Any other URI removes its single entry, but only
	 * for the plain Audio, Picture or Video types. A missing host table is created as a side
	 * effect.
	 */
	public static void removeMetadataByURLs(List<Uri> urls){
		synchronized (_instance.mediaItemPool) {
			for(Iterator<Uri> it = urls.iterator();it.hasNext();){
				Uri url = it.next();
				String host = url.getHost();
				String path = url.getPath();
	
				if (url.getScheme().toLowerCase().equals("file")) {
					host = "localhost";
					path = path.substring(Setting.getDocumentPath().length());
				}
				
				if(Setting.instance().getEncodedURL(url).endsWith("/")){
					Hashtable<String, List<MediaMetadata>> hostURL = null;
		
					if(_instance.mediaItemPool.containsKey(host)){
						hostURL = _instance.mediaItemPool.get(host);
					} else {
						hostURL = new  Hashtable<String, List<MediaMetadata>>();
						_instance.mediaItemPool.put(host, hostURL);
					}
					
					Enumeration<List<MediaMetadata>> values = hostURL.elements();
					List<MediaMetadata> removeList = new ArrayList<MediaMetadata>();
					while(values.hasMoreElements()){
						// One scratch list is reused and cleared for each kind.
						removeList.clear();
						List<MediaMetadata> children = values.nextElement();
						for (MediaMetadata metadata : children) {
							if(metadata.path.startsWith(path)){
								removeList.add (metadata);
							}
						}
						// Removal waits until the scan of the list is finished, so the for-each
						// loop never sees the list change.
						children.removeAll(removeList);
					}
				} else {
					Setting.FileType ft = Setting.detectFileType(path);
					if(ft == Setting.FileType.Audio || ft == Setting.FileType.Picture || ft == Setting.FileType.Video){
						Hashtable<String, List<MediaMetadata>> hostURL = null;
			
						if(_instance.mediaItemPool.containsKey(host)){
							hostURL = _instance.mediaItemPool.get(host);
						} else {
							hostURL = new  Hashtable<String, List<MediaMetadata>>();
							_instance.mediaItemPool.put(host, hostURL);
						}
			
						String elem = null;
						List<MediaMetadata> elemContainer = null;
						if(ft == Setting.FileType.Audio){
							elem = METADATA_KEY_AUDIO;
						}
						if(ft == Setting.FileType.Video){
							elem = METADATA_KEY_VIDEO;
						}
						if(ft == Setting.FileType.Picture){
							elem = METADATA_KEY_PICTURE;
						}
			
						if (hostURL.containsKey(elem)) {
							elemContainer = hostURL.get(elem);
						} else {
							elemContainer = new ArrayList<MediaMetadata>();
							hostURL.put(elem, elemContainer);
						}
						
						// Only the first entry with a matching path is removed.
						for(int i=0;i<elemContainer.size();i++){
							MediaMetadata test = elemContainer.get(i);
							if(TextUtils.equals(path, test.path)){
								elemContainer.remove(i);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the pool's shared entry for the URI, found by path within its host and kind, and
	 * creates one with updated false when none exists. The entry's url is replaced by the given
	 * URI each time. Types other than audio, picture and video, with their _Ex variants, return
	 * null.
	 */
	public MediaMetadata metadataForURL(Uri url){
		String host = url.getHost();
		String path = url.getPath();

		String scheme = url.getScheme();

		if (TextUtils.equals("file", scheme)) {
			String documentPath = Setting.getDocumentPath();
			host = "localhost";
			path = path.substring(documentPath.length());
		}
		
		// "ptp" URIs get a new entry each call that is never stored in the pool; info must be a
		// PTPObjectInfo, or the cast throws.
		if(TextUtils.equals("ptp", scheme)){
			FileItem fileItem = Setting.fileItemForCachedUrl(url);
			
			MediaMetadata metadata = new MediaMetadata();
			metadata.copy(fileItem);
			PTPObjectInfo objectInfo = (PTPObjectInfo)metadata.info;
			metadata.width = objectInfo.imagePixWidth;
			metadata.height = objectInfo.imagePixHeight;
			
			return metadata;
		}
		
		Setting.FileType ft = Setting.detectFileType(path);
		if(ft == Setting.FileType.Audio ||
		   ft == Setting.FileType.Audio_Ex ||
		   ft == Setting.FileType.Picture ||
		   ft == Setting.FileType.Picture_Ex ||
		   ft == Setting.FileType.Video ||
		   ft == Setting.FileType.Video_Ex){
			synchronized (mediaItemPool) {
				Hashtable<String, List<MediaMetadata>> hostURL = null;
	
				if(mediaItemPool.containsKey(host)){
					hostURL = mediaItemPool.get(host);
				} else {
					hostURL = new  Hashtable<String, List<MediaMetadata>>();
					mediaItemPool.put(host, hostURL);
				}
	
				String elem = null;
				List<MediaMetadata> elemContainer = null;
				if(ft == Setting.FileType.Audio || ft == Setting.FileType.Audio_Ex){
					elem = METADATA_KEY_AUDIO;
				}
				if(ft == Setting.FileType.Video || ft == Setting.FileType.Video_Ex){
					elem = METADATA_KEY_VIDEO;
				}
				if(ft == Setting.FileType.Picture || ft == Setting.FileType.Picture_Ex){
					elem = METADATA_KEY_PICTURE;
				}
	
				if (hostURL.containsKey(elem)) {
					elemContainer = hostURL.get(elem);
				} else {
					elemContainer = new ArrayList<MediaMetadata>();
					hostURL.put(elem, elemContainer);
				}
				
				MediaMetadata result = null;
				for(int i=0;i<elemContainer.size();i++){
					MediaMetadata test = elemContainer.get(i);
					if(TextUtils.equals(path, test.path)){
						result = test;
						result.url = url;
						break;
					}
				}
				if(result==null){
					MediaMetadata metadata = new MediaMetadata();
					metadata.path = path;
					metadata.url = url;
					metadata.updated = false;
					elemContainer.add(metadata);
					result = metadata;
				}
				return result;
			}
		}

		return null;
	}
	
	/**
	 * Covers only "localhost", since a null server falls back to it; the same holds for allVideos
	 * and allPhotos.
	 */
	public List<MediaMetadata> allMusic(){
		List<MediaMetadata> photos = new ArrayList<MediaMetadata>();
		photos.addAll(allMusicForServer(null));
		return photos;
	}
	
	public List<MediaMetadata> allVideos(){
		List<MediaMetadata> photos = new ArrayList<MediaMetadata>();
		photos.addAll(allVideosForServer(null));
		return photos;
	}
	
	public List<MediaMetadata> allPhotos(){
		List<MediaMetadata> photos = new ArrayList<MediaMetadata>();
		photos.addAll(allPhotosForServer(null));
		return photos;
	}
	
	/**
	 * Returns a copy of the list taken under the pool lock; the MediaMetadata objects in it are
	 * still the shared pool entries.
	 */
	public List<MediaMetadata> allMusicForServer(String server){
		List<MediaMetadata> musicList = new ArrayList<MediaMetadata>();
		if(server == null || server.length() == 0 ) {
			server = "localhost";
		}
		synchronized (mediaItemPool) {
			if(mediaItemPool.containsKey(server)){
				Hashtable<String, List<MediaMetadata>> serverPool = mediaItemPool.get(server); 
				if(serverPool.containsKey(METADATA_KEY_AUDIO)){
					musicList.addAll(serverPool.get(METADATA_KEY_AUDIO));
				}
			}
		}
		return musicList;
	}
	
	public List<MediaMetadata> allVideosForServer(String server){
		List<MediaMetadata> videoList = new ArrayList<MediaMetadata>();				
		if(server == null || server.length() == 0 ) {
			server = "localhost";
		}
		synchronized (mediaItemPool) {
			if(mediaItemPool.containsKey(server)){
				Hashtable<String, List<MediaMetadata>> serverPool = mediaItemPool.get(server); 
				if(serverPool.containsKey(METADATA_KEY_VIDEO)){
					videoList.addAll(serverPool.get(METADATA_KEY_VIDEO));
				}
			}
		}
		return videoList;
	}
	
	public List<MediaMetadata> allPhotosForServer(String server){
		List<MediaMetadata> photoList = new ArrayList<MediaMetadata>();				
		if(server == null || server.length() == 0 ) {
			server = "localhost";
		}
		synchronized (mediaItemPool) {
			if(mediaItemPool.containsKey(server)){
				Hashtable<String, List<MediaMetadata>> serverPool = mediaItemPool.get(server); 
				if(serverPool.containsKey(METADATA_KEY_PICTURE)){
					photoList.addAll(serverPool.get(METADATA_KEY_PICTURE));
				}
			}
		}
		return photoList;
	}

}
