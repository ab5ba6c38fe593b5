package com.lanvino.common.controller.contact.local.data;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.ContactsController_new;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/*
	AsyncPhotoLoader is a singleton class that loads photos in a second thread.
	
	When you want to load a new photo:

		1) Create a queue object and put the ImageView and ContactData
		   Hence all data will be held in a weak reference

		2) If Instance != null, service the queue.
	   
	       If Instance == null, create a new one and start servicing the queue.

		3) If there is no more work on the queue, set Instance to null.
		
*/
class AsyncPhotoLoader extends AsyncTask<Void, Void, Void> {
	static AsyncPhotoLoader Instance = null;
	static ReentrantLock InstanceLock = new ReentrantLock();
	
	private ConcurrentLinkedQueue<WorkUnit> mWork = new ConcurrentLinkedQueue<WorkUnit>();
	private Handler mHandler;
	private boolean useNewContactController = true;

	/**
	 * Adds the unit to the shared queue. Only the call that finds Instance null creates and starts
	 * a task.
	 */
	public synchronized static void queueWork(WeakReference<ImageView> iv, WeakReference<ContactDataBase> contactData) {	
		boolean lStartNewThread = false;
		InstanceLock.lock();
		try {
			if (Instance == null) {
			    Instance = new AsyncPhotoLoader();
			    lStartNewThread = true;
			}
			Instance.mWork.add(new WorkUnit(iv, contactData));
			if (Instance.mHandler == null) {
				// Handler() binds to the calling thread's looper, so the posted image updates run
				// on that thread.
				Instance.mHandler = new Handler();
			}
			if(lStartNewThread){
				// From API 11, execute() runs tasks one after another; the thread pool lets photo
				// loading run beside other tasks.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Instance.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
				}else{
					Instance.execute(new Void[0]);
				}
			}
		} finally {
			InstanceLock.unlock();
		}		
	}
	
	@Override
	protected Void doInBackground(Void... params) {	
			
		while (!mWork.isEmpty()) {
			// If someone is holding the lock, give them a chance to queue the work
			if (InstanceLock.isHeldByCurrentThread()) {
				InstanceLock.unlock();
			}

			final WorkUnit lUnit = mWork.poll();
			final ContactDataBase lContactData = lUnit.mContactData.get();
			final ImageView lIv = lUnit.mIv.get();

			// The tag is the contact id set by getPhotoAsync; a view since rebound to another
			// contact is skipped, and so are units whose view or contact was collected.
			if (lContactData != null && lIv != null && lIv.getTag().equals(lContactData.getId())) {
				
				if(!useNewContactController){
					lContactData.setPhoto(ContactsController.loadSmallPictureForContactId(lContactData.getId()));
				}else{
					lContactData.setPhoto(ContactsController_new.loadSmallPictureForContactId(lContactData.getId()));
				}

				if (lContactData.getPhoto() == null) {
					lContactData.setHasPhoto(false);
				} else {	
					lContactData.setHasPhoto(true);
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {		
						// Checked again here because the view may have been rebound while the
						// photo was loading.
						if (lContactData.getPhoto() != null && lIv != null && lIv.getTag().equals(lContactData.getId())) {
							lIv.setImageBitmap(lContactData.getPhoto());
						}
					}
				});

				// Take the lock before the queue is re-checked so no work is added while finishing
				if (mWork.isEmpty()) {
					InstanceLock.lock();
				}
			}
		}
		
		// Instance is cleared only while holding the lock that queueWork holds while it reads
		// Instance.
		if (!InstanceLock.isHeldByCurrentThread()) {
			InstanceLock.lock();
		}
		try {
			Instance = null;
		} finally {
			InstanceLock.unlock();
		}
		
		return null;
	}
	
	static class WorkUnit {
		public WorkUnit(WeakReference<ImageView> mIv,
				WeakReference<ContactDataBase> mContactData) {
			super();
			this.mIv = mIv;
			this.mContactData = mContactData;
		}
		public WeakReference<ImageView> mIv;
		public WeakReference<ContactDataBase> mContactData;
	}
}
