/*
 * Sends HTTP GET and POST requests through HttpURLConnection. Each request either blocks on the
 * caller's thread and returns a Response, or runs on a worker pool and reports through an
 * HttpRequestListener. onCreate must run first: it stores the Context used for the connectivity
 * check and builds the pool, and until then the connectivity check finds no Context and requests
 * are refused as offline. Tasks the saturated pool rejects go to a lazily started backup
 * HandlerThread, and onDestroy shuts both down. The protocol/host overloads turn a parameter map
 * into a body or query with buildRequestParams and delegate to the URL-based methods.
 */
package com.galnotra.sdk.uni.inde.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class HttpsEngine {
	
	private static final String TAG = "HttpsEngine";
	
	/**
	 * Applied to both connect and read, so a stalled attempt can wait about ten seconds in each
	 * phase before failing with an IOException.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	
	private static final int READ_TIMEOUT = 10 * 1000;
	
	/**
	 * Result of a synchronous request: responseCode is the HTTP status, or -2 when an IOException
	 * ended the request, in which case exception holds it and extra is null; responseMsg carries
	 * the body only on 200 or 206.
	 */
	public static final class Response {

		private int responseCode;

        private String responseMsg;

        private Bundle extra;

        private Exception exception;

        public Response(int responseCode, String responseMsg, Bundle extra, Exception e) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.extra = extra;
            this.exception = e;
        }

        /**
         * Treats 200 OK and 206 Partial Content as success, the same two codes the request methods
         * test before reading the body.
         */
        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_PARTIAL;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public void setResponseMsg(String responseMsg) {
            this.responseMsg = responseMsg;
        }

        public Bundle getExtra() {
            return extra;
        }

        public void setExtra(Bundle extra) {
            this.extra = extra;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * onSuccess runs on a pool worker or the backup handler thread. onFail runs there too, except
     * when the calling method fails before submitting (no network as -2, bad URL as -1); then it
     * fires on the caller's thread.
     */
    public interface HttpRequestListener {

        public void onSuccess(int responseCode, String response, Bundle extra);

        public void onFail(int responseCode, Exception e, Bundle extra);
    }
	
	/**
	 * Weak so this engine does not keep the Context alive; once it is collected, getNetworkInfo
	 * returns null and requests are refused as offline.
	 */
	private WeakReference<Context> mContextRef;
	
	/**
	 * Default form: URL-encoded names and values, without quotes.
	 */
	public static String buildRequestParams(final Map<String, String> params) {
		return buildRequestParams(params, false, true);
	}
	
	/**
	 * Joins entries as name=value with &, in the map's iteration order; null names are skipped and
	 * a null value leaves the bare name. Example: {a="x y", b=null} gives a=x+y&b, and with
	 * quotes=true and encode=false it gives a="x y"&b. An empty map yields an empty string, a null
	 * map yields null.
	 */
	public static String buildRequestParams(final Map<String, String> params, final boolean quotes, final boolean encode){
		
		if (params != null  &&  params.keySet() != null) {
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			for (String name : params.keySet()) {
				if (name != null) {
					// The separator is added only before a name that is actually written, so
					// skipped null names leave no stray &.
					if (first) {
						first = false;
					} else {
						builder.append("&");
					}
					if (encode) {
						try {
							builder.append(URLEncoder.encode(name, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						builder.append(name);
					}
					
					String value = params.get(name);
					if (value != null) {
						builder.append("=");
						if (quotes) {
							builder.append("\"");
						}

						if (encode) {
							try {
								builder.append(URLEncoder.encode(value, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							builder.append(value);
						}
						
						if (quotes) {
							builder.append("\"");
						}
					}
				}			
			}
			return builder.toString();
		}
		return null;
	}
	
	/**
	 * Writes the body in the platform default charset and closes the writer, which also closes the
	 * connection's output stream; empty data or a null stream writes nothing and leaves the stream
	 * open.
	 */
	private void writeStringToStream(String data, OutputStream os) {
		if (TextUtils.isEmpty(data) || os == null) {
			return;
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		try {
			writer.write(data);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The flush alone does not finish the gzip stream; closing the writer writes the gzip trailer,
	 * so the close in finally is what completes the body.
	 */
	private void writeStringToStreamWithGzip(String data, OutputStream os) {
		if (TextUtils.isEmpty(data) || os == null) {
			return;
		}
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(os)));
			writer.write(data);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * readLine drops line terminators, so a multi-line body comes back joined without newlines;
	 * any read error returns null instead of a partial body.
	 */
	private String handleInputStream(InputStream is) {
        if (is == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String in;
        StringBuilder builder = new StringBuilder();
        try {
            while ((in = reader.readLine()) != null) {
                builder.append(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
	
	/**
	 * Returns null when onCreate has not run, the Context was collected, or the system reports no
	 * active network; every caller treats null as offline.
	 */
	private NetworkInfo getNetworkInfo() {
		Context context = null;
		if (mContextRef != null) {
			context = mContextRef.get();
		}
        NetworkInfo ni = null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = cm.getActiveNetworkInfo();
        }
        return ni;
    }
	
	/**
	 * Validation and the connectivity check run on the caller's thread; then the request runs on
	 * the pool, and true means only that it was submitted. A null url or negative retry returns
	 * false with no callback. No network returns false after onFail(-2). A non-2xx status
	 * re-enters this method with retry - 1, so retry = 2 allows up to three attempts; an
	 * IOException fails with -1 at once, without retrying.
	 */
	public boolean postHttpRequestAsync(final URL url, final String requestData, final Bundle extra, final HttpRequestListener l, final int retry, final boolean gzip) {
		 if (url == null || retry < 0) {
	            return false;
	     }
	     NetworkInfo ni = getNetworkInfo();
	     if (ni == null) {
	         if (l != null) {
	             l.onFail(-2, null, extra);
	         }
	         return false;
	     }
	     
	     mExecutor.execute(new Runnable() {
	            
	            @Override
	            public void run() {
	                HttpURLConnection conn = null;
	                try {
	                    conn = (HttpURLConnection) url.openConnection();
	                    conn.setRequestMethod("POST");
	                    conn.setRequestProperty("Accept-Encoding", "");
	                    conn.setUseCaches(false);
	                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
	                    conn.setReadTimeout(READ_TIMEOUT);
	                    conn.setDoOutput(true);
	                    // With doOutput set, getting the output stream opens the connection for a
	                    // request body. The body is written and the stream closed before connect,
	                    // which is then ignored because the connection is already open.
	                    OutputStream os = conn.getOutputStream();
	                    if (gzip) {
	                    	writeStringToStreamWithGzip(requestData, os);
	                    } else {
	                    	writeStringToStream(requestData, os);	
	                    }
	                    conn.connect();
	                    
	                    int responseCode = conn.getResponseCode();
	                    // The body is read only when a listener exists, so with a null listener a
	                    // successful response is left unread.
	                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
	                        if (l != null) {
	                            String resp = handleInputStream(conn.getInputStream());
	                            l.onSuccess(responseCode, resp, extra);
	                        }
	                    } else {
	                        Log.e(TAG, "Http request to " + url.getPath() +  " error, code=" + responseCode);
	                        if (retry > 0) {
	                            // The return value is ignored; if the retry is refused for lack of
	                            // network, only the onFail(-2) raised inside that call reports it.
	                            postHttpRequestAsync(url, requestData, extra, l, retry - 1, gzip);
	                        } else {
	                            if (l != null) {
	                                l.onFail(responseCode, null, extra);
	                            }
	                        }
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    if (l != null) {
	                        l.onFail(-1, e, extra);
	                    }
	                } finally {
	                    if (conn != null) {
	                        // The recursive retry above only submits a new task, so this
	                        // connection is released before the retry executes.
	                        conn.disconnect();
	                    }
	                }
	            }
	        });
	        return true;
	}
	
	/**
	 * Blocking variant that does network I/O on the calling thread, so on Android it must not be
	 * called from the main thread. It returns null for a null url, a negative retry or no network.
	 * Non-2xx statuses recurse with retry - 1 and the last attempt's Response is returned.
	 */
	public Response postHttpRequestSync(final URL url, final String requestData, final Bundle extra, final int retry, final boolean gzip){
		
		if (url == null || retry < 0) {
            return null;
        }

        NetworkInfo ni = getNetworkInfo();

        if (ni == null) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            if (gzip) {
            	writeStringToStreamWithGzip(requestData, os);
            } else {
            	writeStringToStream(requestData, os);	
            }
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return new Response(responseCode, handleInputStream(conn.getInputStream()), extra, null);
            } else {
                Log.e(TAG, "Http request to " + url.getPath() +  " error, code=" + responseCode);
                if (retry > 0) {
                    // The outer connection stays open until this recursive attempt returns,
                    // because finally runs only afterwards.
                    return postHttpRequestSync(url, requestData, extra, retry - 1, gzip);
                } else {
                    return new Response(responseCode, null, extra, null);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Unlike the async path, an IOException is reported as -2, and the caller's extra is
            // not passed back.
            return new Response(-2, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
	}
	
	/**
	 * Same flow as the async POST but without a body, so any query must already be part of url;
	 * IOExceptions go to onFail(-1) without being logged.
	 */
	public boolean getHttpRequestAsync(final URL url, final Bundle extra, final HttpRequestListener l, final int retry) {
		if (url == null || retry < 0) {
            return false;
        }
		
		NetworkInfo ni = getNetworkInfo();
		if (ni == null) {
		    if (l != null) {
		        l.onFail(-2, null, extra);
		    }
		    return false;
		}
		
		mExecutor.execute(new Runnable() {
			
			@Override
			public void run() {				
				HttpURLConnection conn = null;
		        try {
		            conn = (HttpURLConnection) url.openConnection();
		            conn.setRequestMethod("GET");
		            conn.setRequestProperty("Accept-Encoding", "");
		            conn.setUseCaches(false);
		            conn.setConnectTimeout(CONNECTION_TIMEOUT);
		            conn.setReadTimeout(READ_TIMEOUT);
		            conn.connect();
		            
		            int responseCode = conn.getResponseCode();
		            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
		                if (l != null) {
		                    String resp = handleInputStream(conn.getInputStream());
		                    l.onSuccess(responseCode, resp, extra);
		                }
		            } else {
		                Log.e(TAG, "Http request to " + url.getPath() +  " error, code=" + responseCode);
		                if (retry > 0) {
		                    getHttpRequestAsync(url, extra, l, retry - 1);
		                } else {
		                    if (l != null) {
		                        l.onFail(responseCode, null, extra);
		                    }
		                }
		            }
		        } catch (IOException e) {
		            if (l != null) {
		                l.onFail(-1, e, extra);
		            }
		        } finally {
		            if (conn != null) {
		                conn.disconnect();
		            }
		        }
			}
		});
		
		return true;
	}
	
	/**
	 * Blocking GET with the same null returns, retry recursion and -2 IOException code as
	 * postHttpRequestSync.
	 */
	public Response getHttpRequestSync(final URL url, final Bundle extra, final int retry) {
		if (url == null || retry < 0) {
            return null;
        }

        NetworkInfo ni = getNetworkInfo();

        if (ni == null) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                return new Response(responseCode, handleInputStream(conn.getInputStream()), extra, null);
            } else {
                Log.e(TAG, "Http request to " + url.getPath() +  " error, code=" + responseCode);
                if (retry > 0) {
                    return getHttpRequestSync(url, extra, retry - 1);
                } else {
                    return new Response(responseCode, null, extra, null);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return new Response(-2, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
	}
	
	/**
	 * Posts the encoded params once, with no retry and no gzip. An empty protocol, host or file
	 * returns false with no callback; a MalformedURLException reports onFail(-1) and returns
	 * false.
	 */
	public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, final HttpRequestListener l) {
		if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file)) {
			return false;
		}
		String data = buildRequestParams(params);
		try {
			URL url = null;
			// Port 0 selects the constructor without a port, so the protocol's default port
			// applies; any other value is passed to URL as given.
			if(port == 0){
				url = new URL(protocol, host, file);
			}else{
				url = new URL(protocol, host, port, file);
			}
			return postHttpRequestAsync(url, data, extra, l, 0, false);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (l != null) {
                l.onFail(-1, e, extra);
            }
		}
		return false;
	}
	
	/**
	 * Same as the overload above but with a caller-chosen retry count; a negative retry is refused
	 * here, before the URL is built.
	 */
	public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, int retry, final HttpRequestListener l) {
		if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file) || retry < 0) {
            return false;
        }
		String data = buildRequestParams(params);
		try {
			URL url = null;
			if(port == 0){
				url = new URL(protocol, host, file);
			} else{
				url = new URL(protocol, host, port, file);
			}
			return postHttpRequestAsync(url, data, extra, l, retry, false);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (l != null) {
                l.onFail(-1, e, extra);
            }
		}
		return false;
	}
	
	/**
	 * Single attempt whose encoded body is gzip-compressed when gzip is true.
	 */
	public boolean postHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, HttpRequestListener l, boolean gzip) {
		if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file)) {
			return false;
		}
		String data = buildRequestParams(params);
		try {
			URL url = null;
			if(port == 0){
				url = new URL(protocol, host, file);
			}else{
				url = new URL(protocol, host, port, file);
			}
			return postHttpRequestAsync(url, data, extra, l, 0, gzip);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (l != null) {
                l.onFail(-1, e, extra);
            }
		}
		return false;
	}
	
	/**
	 * Puts the encoded params into the query: params {q="a b"} with file /s give the path
	 * /s?q=a+b, while a null or empty map leaves file unchanged. The request is made once, without
	 * retry.
	 */
	public boolean getHttpRequestAsync(String protocol, String host, int port, String file, Map<String, String> params, Bundle extra, HttpRequestListener l) {
		if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(file)) {
			return false;
		}
		String data = buildRequestParams(params);
		if (!TextUtils.isEmpty(data)) {
			file += "?" + data;
		}
		try {
			URL url = null;
			if(port == 0){
				url = new URL(protocol, host, file);
			}else{
				url = new URL(protocol, host, port, file);
			}
			return getHttpRequestAsync(url, extra, l, 0);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (l != null) {
                l.onFail(-1, e, extra);
            }
		}
		return false;
	}
	
	/**
	 * Must run before any request. The pool keeps 2 threads, grows to 6 and idles extra threads
	 * out after 60 seconds. The SynchronousQueue holds no tasks, so a seventh concurrent request
	 * is rejected at once and goes to LocalRejectedExecutionHandler.
	 */
	public void onCreate(Context context) {
		mContextRef = new WeakReference<Context>(context);

		mExecutor = new ThreadPoolExecutor(2, 6, 60, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>(), new LocalRejectedExecutionHandler());
	}
	
	/**
	 * shutdown lets running requests finish but rejects new ones. Because bDestroyed is set first,
	 * the rejection handler drops them, so later async calls still return true yet never run or
	 * call back. quit discards tasks still waiting on the backup thread.
	 */
	public void onDestroy() {
		bDestroyed = true;
		if (mExecutor != null) {
			mExecutor.shutdown();
		}
		
		if (mBackupHandlerThread != null) {
			mBackupHandlerThread.quit();
		}		
	}
	
	/**
	 * Null until onCreate.
	 */
	private ThreadPoolExecutor mExecutor = null;
	
	/**
	 * Created and started lazily by the rejection handler on the first overflow.
	 */
	private HandlerThread mBackupHandlerThread = null;
	
	private Handler mBackupHandler = null;
	
	/**
	 * volatile because onDestroy sets it while the rejection handler reads it on whichever thread
	 * called execute.
	 */
	private volatile boolean bDestroyed = false;
	
	// Runs tasks the pool rejects on a backup handler thread
	private final class LocalRejectedExecutionHandler implements RejectedExecutionHandler {

		@Override
		public synchronized void rejectedExecution(Runnable r, ThreadPoolExecutor pool) {
			if (bDestroyed) {
				return;
			}
			
			if (mBackupHandler == null) {
				if (mBackupHandlerThread == null) {
					mBackupHandlerThread = new HandlerThread("lilith_uni_sdk_back_up");
				}
				
				mBackupHandlerThread.start();
				// getLooper blocks until the started thread has prepared its looper, so the
				// Handler is bound to a live message queue.
				mBackupHandler = new Handler(mBackupHandlerThread.getLooper());
			}
			
			if (mBackupHandler != null) {
				mBackupHandler.post(r);
			}
		}
	}
	
}
