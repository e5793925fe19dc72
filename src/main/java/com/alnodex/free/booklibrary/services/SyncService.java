/*
 * Uploads locally stored books that are not yet synced to a SOAP web service and marks the ones
 * the server accepts. Each start posts a Runnable to a Handler; it reads the last auth token,
 * walks the message rows, loads unsynced books and joins them into one payload. PostBookInfoTask
 * sends that payload on a worker thread and parses the reply on the UI thread, marking the listed
 * ids as synced. needsRestart is set when no token exists or the server denies access.
 */
package com.alnodex.free.booklibrary.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alnodex.free.booklibrary.BookLibraryDatabase;
import com.alnodex.free.booklibrary.BookRecord;
import com.alnodex.free.booklibrary.Message;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SyncService extends Service {
	
	private class PostBookInfoTask extends AsyncTask<String, Void, String> {
		private String payload;
		private String token;
		@SuppressWarnings("unused")
		private Exception lastError;
		
		public PostBookInfoTask(String auth, String content) {
			payload = content;
			token = auth;
		}
		
		@Override
		protected String doInBackground(String... urls) {
			return postBookInfo(urls);
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}
		
		/**
		 * Any failure is logged and stored in lastError, and the method returns null, which
		 * handleResponse ignores.
		 */
		protected String postBookInfo(String... urls) {
			String result = null;
			
			try {
				BookSoapClient client = new BookSoapClient();
				
				result = client.updateNewBooks(urls[0], token, payload);
				
			} catch (Exception ex) {
				lastError = ex;
				Log.e("Sync", "Post book info failed", ex);
			}
			
			return result;
		}
		
		protected void handleResponse(String result) {
			if (result != null) {
				try {
					XmlResponseParser parser = new XmlResponseParser();

					ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8")));
										
					String[] resultTokens;
							
					String resultString = parser.parseAddBookResult(bais);
					
					// Case-insensitive check; a denial sets needsRestart and marks nothing.
					if (resultString.equalsIgnoreCase("access denied!")) {
						needsRestart = true;
					} else {
						Log.e("Post Book Info Result:", resultString);
					
						if (resultString != null && resultString.startsWith("Successful:")) {
							
							resultString = resultString.replace("Successful:", "");
							
							// Replies name ids as id:value pairs, for example "Successful:12:a"
							// or, for several books, "Successful:12:a,15:b", which marks 12 and
							// 15.
							if (resultString.indexOf(",") == -1) {
								resultTokens = resultString.split(":", -1);
								
								if (resultTokens.length == 2) {
									try {
										// Parsing and re-formatting normalises the id, so "007" is
										// marked as "7"; a non-numeric id throws and is logged.
										int localId = Integer.parseInt(resultTokens[0]);
										
										BookLibraryDatabase db = new BookLibraryDatabase(SyncService.this);
										
										db.markBookSynced(String.valueOf(localId));
										db.close();
										
									} catch (Exception ex) {
										Log.i("Sync", "Ex: " + ex.getMessage() + "|" + resultString);
									}
								}
							} else {
								resultTokens = resultString.split(",", -1);
								
								for (String pair: resultTokens) {
									String[] split = pair.split(":", -1);
									
									// Pairs without exactly two fields are skipped, as are
									// non-numeric ids.
									if (split.length == 2) {
										try {
											int localId = Integer.parseInt(split[0]);

											BookLibraryDatabase db = new BookLibraryDatabase(SyncService.this);

											db.markBookSynced(String.valueOf(localId));
											db.close();
											
										} catch (Exception ex) {
											// keep looping
										}
									}
								}								
							}
						}
					}
				} catch (Exception e) {
					Log.e("Sync", "Post book info result not handled", e);
				}
			}
		}
	}

	/**
	 * Created at construction, so it uses that thread's looper and the sync Runnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable syncRunnable = null;
	/**
	 * Set by a missing auth token or a denied upload.
	 */
	private boolean needsRestart = false;

	
	public void cancelPendingSync() {
		// Only removes the Runnable if it has not run yet.
		if (handler != null && syncRunnable != null) {
			handler.removeCallbacks(syncRunnable);
		}	
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Intent intent = new Intent("com.alnodex.free.booklibrary.ActivityRecognition.RestartSync");
		// The broadcast is sent before the pending run is cancelled.
		sendBroadcast(intent);
		
		cancelPendingSync();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Each start replaces syncRunnable, so cancelPendingSync can only remove the most recent
		// one.
		syncRunnable = new Runnable() {
			@Override
			public void run() {
				boolean doPost = true;
				
				try {
					String authToken = "";
										
					BookLibraryDatabase db = new BookLibraryDatabase(SyncService.this);
					
					try {
						authToken = db.getLastAuthToken();
						
						Cursor messageCursor = db.queryMessage(1);
						
						if (messageCursor != null) {
							try {
								// Each message row is turned into a Message, and the result is not
								// kept.
								while (messageCursor.moveToNext()) {
									Message.fromCursor(messageCursor);
								}
							} finally {
								messageCursor.close();						
							}
						}
					} catch (Exception ex) {
						// go on with the book upload even if reading messages fails
					} finally {
						db.close();
					}

					// An empty token skips the upload and flags needsRestart.
					if (authToken.length() > 0) {
						ArrayList<BookRecord> unsynced = new ArrayList<BookRecord>();
						
						db = new BookLibraryDatabase(SyncService.this);
						
						Cursor bookCursor = db.queryUnsyncedBooks();
						
						if (bookCursor != null) {
							try {
								while (bookCursor.moveToNext()) {
									BookRecord book = BookRecord.fromCursor(bookCursor);
									
									unsynced.add(book);
								}
							} finally {
								bookCursor.close();						
							}
						}
						
						db.close();
						
						if (unsynced.size() > 0) {
							StringBuilder sb = new StringBuilder();

							// Each record is followed by "|||", so two books give "A|||B|||",
							// including a trailing separator.
							for (BookRecord book : unsynced) {
								sb.append(book.toFieldString());
								sb.append("|||");
							}
							
							PostBookInfoTask sendTask = new PostBookInfoTask(authToken, sb.toString());
							
							// The upload runs in the background; its reply is handled in
							// onPostExecute on the UI thread.
							sendTask.execute("https://www.booklibrary-service.example/PublicWeb.asmx");
							
							doPost = false;
						}
					} else {
						needsRestart = true;
						doPost = false;
					}
										
					if (!doPost && needsRestart) {
					}
					
				} catch (Exception ex) {
					Log.e("Sync", "Sync failed", ex);
				}
			}
		};
		
		handler.post(syncRunnable);
		
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}
	
}
