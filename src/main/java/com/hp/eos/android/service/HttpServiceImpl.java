/*
 * Sends HTTP GET and POST requests through a new Apache HttpClient built for each call, and
 * downloads files with resume support. Each request appends encoded query pairs to its URL and
 * runs on a client from createHttpClient. That client takes its timeouts, user agent and proxy
 * from SystemConfig.CURRENT and is seeded with cookies stored in the system database; after the
 * response, its cookies are written back. The *AsString variants return a body only for status
 * 200. Downloads write to a ".part" file beside the target, resume from its length with a Range
 * header, and move it into place once the whole length has arrived.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.SetCookie2;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpServiceImpl implements HttpService {

	/** Debug tag */
	private static final String TAG = HttpServiceImpl.class.getSimpleName();

	/** Default buffer size */
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Parses a Content-Range value such as "bytes 300-999/1000" into start 300, end 999 and total
	 * 1000; a value with "*" in place of a number does not match and the download is rejected.
	 */
	private static final Pattern PATTERN_RANGE = Pattern.compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

	@Override
	public boolean isConnected() {
		ConnectivityManager conn = (ConnectivityManager) RuntimeContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check makes
		// that case report false.
		NetworkInfo info = conn.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public boolean isWifi() {
		ConnectivityManager conn = (ConnectivityManager) RuntimeContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	@Override
	public boolean isMobile() {
		ConnectivityManager conn = (ConnectivityManager) RuntimeContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no network info of that type.
		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	@Override
	public HttpResponse get(String url) {
		return get(url, null, null);
	}

	@Override
	public String getAsString(String url) {
		return getAsString(url, null, null);
	}

	@Override
	public HttpResponse get(String url, List<NameValuePair> queryParams) {
		return get(url, queryParams, null);
	}

	@Override
	public String getAsString(String url, List<NameValuePair> queryParams) {
		return getAsString(url, queryParams, null);
	}

	@Override
	public HttpResponse get(String url, List<NameValuePair> queryParams, List<NameValuePair> headers) {
		HttpResponse result;
		HttpGet get;
		HttpClient httpClient;

		if (url == null) {
			throw new NullArgumentException("url");
		}

		// Query pairs are appended before the request is built, so the same full URL is used both
		// for the request and for the cookie prefix checks.
		url = buildUrl(url, queryParams);
		// 标题参数
		get = new HttpGet(url);
		if (headers != null) {
			for (NameValuePair h : headers) {
				get.addHeader(h.getName(), h.getValue());
			}
		}

		// 开始请求
		try {
			// 初始化http client
			httpClient = getHttpClient(url);
			result = httpClient.execute(get);
			// The cast holds because createHttpClient always builds a DefaultHttpClient; cookies
			// are persisted only after execute has succeeded.
			storeCookie((DefaultHttpClient) httpClient, url);
		} catch (Exception e) {
			// Any failure, including a bad client setup, ends as a logged null rather than an
			// exception, so callers must check for null. The returned response's entity is left
			// open for the caller to read.
			result = null;

			Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
		}

		return result;
	}

	@Override
	public String getAsString(String url, List<NameValuePair> queryParams, List<NameValuePair> headers) {
		String body;
		HttpResponse response;

		response = get(url, queryParams, headers);
		if (response == null) {
			body = null;
		} else {
			// Any status other than 200 turns into null here, even when a response arrived.
			body = getResponseBodyAsString(response);
		}

		return body;
	}

	@Override
	public HttpResponse post(String url, List<NameValuePair> params) {
		return post(url, params, null, null);
	}

	@Override
	public String postAsString(String url, List<NameValuePair> params) {
		return postAsString(url, params, null, null);
	}

	@Override
	public HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> queryParams) {
		return post(url, params, queryParams, null);
	}

	@Override
	public String postAsString(String url, List<NameValuePair> params, List<NameValuePair> queryParams) {
		return postAsString(url, params, queryParams, null);
	}

	@Override
	public HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> queryParams,
	                         List<NameValuePair> headers) {
		HttpEntity entity;

		// build post parameters
		if (params == null) {
			// With no params the POST is sent with no body at all, not an empty form.
			entity = null;
		} else {
			try {
				// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8; "UTF-8"
				// is always supported, so the catch below only logs and returns null.
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, e);
				return null;
			}
		}

		return post(url, entity, queryParams, headers);
	}

	@Override
	public String postAsString(String url, List<NameValuePair> params, List<NameValuePair> queryParams,
	                           List<NameValuePair> headers) {
		String body;
		HttpResponse response;

		response = post(url, params, queryParams, headers);
		if (response == null) {
			body = null;
		} else {
			body = getResponseBodyAsString(response);
		}

		return body;
	}

	@Override
	public HttpResponse post(String url, HttpEntity entity) {
		return post(url, entity, null, null);
	}

	@Override
	public String postAsString(String url, HttpEntity entity) {
		return postAsString(url, entity, null, null);
	}

	@Override
	public HttpResponse post(String url, HttpEntity entity, List<NameValuePair> queryParams) {
		return post(url, entity, queryParams, null);
	}

	@Override
	public String postAsString(String url, HttpEntity entity, List<NameValuePair> queryParams) {
		return postAsString(url, entity, queryParams, null);
	}

	@Override
	public HttpResponse post(String url, HttpEntity entity, List<NameValuePair> queryParams,
	                         List<NameValuePair> headers) {
		HttpResponse result;
		HttpPost post;
		HttpClient httpClient;

		if (url == null) {
			throw new NullArgumentException("url");
		}

		url = buildUrl(url, queryParams);
		// 开始构建请求
		post = new HttpPost(url);
		post.setEntity(entity);
		// 添加标题
		if (headers != null) {
			for (NameValuePair h : headers) {
				post.addHeader(h.getName(), h.getValue());
			}
		}

		// 开始请求
		try {
			// 初始化http client
			httpClient = getHttpClient(url);
			result = httpClient.execute(post);
			storeCookie((DefaultHttpClient) httpClient, url);
		} catch (Exception e) {
			result = null;
			Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
		}

		return result;
	}

	@Override
	public String postAsString(String url, HttpEntity entity, List<NameValuePair> queryParams,
	                           List<NameValuePair> headers) {
		String body;
		HttpResponse response;

		response = post(url, entity, queryParams, headers);
		if (response == null) {
			body = null;
		} else {
			body = getResponseBodyAsString(response);
		}

		return body;
	}

	/**
	 * 获取响应的Body。
	 *
	 * @param response http响应
	 * @return 正确返回响应的Body字符串，否则null
	 */
	private String getResponseBodyAsString(HttpResponse response) {
		String body;
		HttpEntity entity;
		StatusLine status;
		int code;

		/* 检查状态码 */
		status = response.getStatusLine();
		if (status == null) {
			Log.d(TAG, "Unable to get the response status.");
			return null;
		} else if ((code = status.getStatusCode()) != HttpStatus.SC_OK) {
			Log.d(TAG, "Get invalid status code " + code + " " + status.getReasonPhrase());
			return null;
		}

		/* 獲取響應 */
		if ((entity = response.getEntity()) == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return null;
		}

		body = null;
		try {
			body = EntityUtils.toString(entity);
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
		} finally {
			try {
				// Consuming the entity releases the connection held by the client's
				// single-connection manager, even when reading the text failed.
				entity.consumeContent();
			} catch (IOException e) {
				// Ignore
			}
		}
		return body;
	}

	private String buildUrl(String url, List<NameValuePair> queryParams) {
		StringBuilder buffer;

		// 构建GET参数
		if (queryParams == null || queryParams.isEmpty()) {
			// A null or empty list leaves the URL unchanged, so no stray "?" is added.
			return url;
		}

		buffer = new StringBuilder(url);
		if (url.contains("?")) {
			buffer.append('&');
		} else {
			buffer.append('?');
		}

		for (NameValuePair queryParam : queryParams) {
			// The one-argument URLEncoder.encode uses the platform default charset; spaces become
			// "+".
			buffer.append(URLEncoder.encode(queryParam.getName()));
			buffer.append('=');
			// A null value still writes "name=", so (c, null) contributes "c=".
			if (queryParam.getValue() != null) {
				buffer.append(URLEncoder.encode(queryParam.getValue()));
			}
			buffer.append('&');
		}
		// Drops the trailing '&' left by the loop; the list is known to be non-empty here, so the
		// length is at least one.
		buffer.setLength(buffer.length() - 1);

		return buffer.toString();
	}

	@Override
	public File download(String url, ProgressMonitor monitor) {
		return download(url, 1, true, monitor);
	}

	@Override
	public File download(String url, boolean hashWithQuery, ProgressMonitor monitor) {
		return download(url, 1, hashWithQuery, monitor);
	}

	@Override
	public File download(String url, int retryCount, ProgressMonitor monitor) {
		return download(url, retryCount, true, monitor);
	}

	@Override
	public File download(String url, int retryCount, boolean hashWithQuery, ProgressMonitor monitor) {
		File file;

		if (url == null) {
			throw new NullArgumentException("url");
		}
		if (retryCount <= 0) {
			// A retry count of zero or less is refused, since the loop below would make no attempt
			// at all.
			throw new IllegalArgumentException(RuntimeContext.getString("hsi_error_retrycount"));
		}

		// download
		file = getTempFile(url, hashWithQuery);
		for (int i = 0; i < retryCount; ++i) {
			// Each outer retry asks for one attempt, so the total number of attempts equals
			// retryCount.
			if (download(url, file, 1, monitor)) {
				return file;
			}
		}

		// Only the target file is removed on total failure; any ".part" file beside it stays for a
		// later resume.
		file.delete();
		return null;
	}

	@Override
	public boolean download(String url, File destFile, ProgressMonitor monitor) {
		return download(url, destFile, 1, monitor);
	}

	@Override
	public boolean download(String url, File destFile, int retryCount, ProgressMonitor monitor) {
		File partFile;

		// 参数
		if (url == null) {
			throw new NullArgumentException("url");
		}
		if (destFile == null) {
			throw new NullArgumentException("destFile");
		}
		if (retryCount <= 0) {
			throw new IllegalArgumentException(RuntimeContext.getString("hsi_error_retrycount"));
		}

		// 临时下载文件
		partFile = new File(destFile.getAbsolutePath() + ".part");
		for (int i = 0; i < retryCount; ++i) {
			if (doDownload(url, partFile, monitor)) {
				// An existing target is overwritten by copying, because renameTo may fail when the
				// destination exists.
				if (destFile.exists()) { // 复制文件
					try {
						FileUtils.copyFile(partFile, destFile);
						// a part file left behind would be resumed by the next download
						partFile.delete();
					} catch (IOException e) {
						partFile.delete();
						return false;
					}
				} else if (!partFile.renameTo(destFile)) { // 重命名文件
					return false;
				}

				return true;
			}
		}

		// 请求失败
		return false;
	}

	private HttpClient getHttpClient(String url) throws Exception {
		return createHttpClient(url);
	}

	public static HttpClient createHttpClient(String url) throws Exception {
		HttpParams params;
		HttpClient httpClient;
		params = new BasicHttpParams();
		// All settings go into one params object that is shared by the connection manager and the
		// client.
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		if (SystemConfig.CURRENT != null) {
			// The same configured value is used for the connect timeout and the socket read
			// timeout.
			HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
			HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
			// A proxy is set only for a non-empty host; its port is taken from the configuration
			// as given.
			if (StringUtils.isNotEmpty(SystemConfig.CURRENT.getHttpProxyHost())) {
				String proxyhost = SystemConfig.CURRENT.getHttpProxyHost();
				int proxyport = SystemConfig.CURRENT.getHttpProxyPort();
				Log.d(TAG, "proxyHost is " + proxyhost);
				Log.d(TAG, "proxyPort is " + proxyport);
				HttpHost proxy = new HttpHost(proxyhost, proxyport);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream gives an empty key store, which satisfies the superclass
		// constructor; certificate checks come from the platform trust manager inside
		// SSLSocketFactoryImp.
		trustStore.load(null, null);

		SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));
		// SingleClientConnManager holds one connection, so each client serves one request at a
		// time, and a response entity must be consumed before that client can reuse the
		// connection.
		ClientConnectionManager ccm = new SingleClientConnManager(params, registry);
		httpClient = new DefaultHttpClient(ccm, params);

		// 为客户端加载Cookie数据
		initCookie((DefaultHttpClient) httpClient, url);

		return httpClient;
	}

	private boolean doDownload(String url, File destFile, ProgressMonitor monitor) {
		long writtenSize;
		long startIdx, endIdx, totalSize;
		boolean failed;

		HttpGet get;
		HttpResponse response;
		Header range;
		HttpEntity entity;
		StatusLine status;
		Matcher matcher;
		RandomAccessFile destWriter;
		InputStream srcStream;
		byte[] data;
		int len;

		// 检测创建目标文件
		writtenSize = 0;
		// An existing file is a partial download; its length becomes the resume offset.
		if (destFile.exists()) {
			// 获取文件大小
			writtenSize = destFile.length();
		} else {
			File parentFile = destFile.getParentFile();

			// mkdirs is called only when the directory is missing; parentFile is null for a bare
			// relative name.
			if (!parentFile.exists() || !parentFile.isDirectory()) { // 如果上级目录不存在则创建
				parentFile.mkdirs();
			}
		}

		// 进入下载流程
		try {
			// 未下载完整时从已写入的位置继续请求
			while (true) {
				// Create the http request
				get = new HttpGet(url);
				if (writtenSize != 0) {
					// The open-ended range "bytes=N-" asks for everything from offset N onward; on
					// the first pass of a new file no header is sent.
					get.addHeader("Range", "bytes=" + writtenSize + "-");
				}

				try {
					// 初始化http client
					HttpClient httpclient = getHttpClient(url);
					response = httpclient.execute(get);
					// 缓存Cookie到系统数据库中
					storeCookie((DefaultHttpClient) httpclient, url);
				} catch (IOException e) {
					Log.d(TAG, "Unable to execute the HTTP request to access: " + url, e);
					if (monitor != null) {
						// Every failure path cancels the monitor, so a caller waiting on it always
						// sees the attempt end.
						monitor.cancel();
					}
					return false;
				}

				// check the status of the response
				status = response.getStatusLine();
				if (status == null) {
					Log.d(TAG, "Unable to get the response status from: " + url);
					if (monitor != null) {
						monitor.cancel();
					}
					return false;
				}
				// check the entity of the response
				entity = response.getEntity();
				if (entity == null) {
					Log.d(TAG, "Unable to get the response entry from: " + url);
					if (monitor != null) {
						monitor.cancel();
					}
					return false;
				}

				// check the content-length and content-range fields
				switch (status.getStatusCode()) {
					// 200 整个文档正常返回
					case HttpStatus.SC_OK:
						startIdx = 0;
						// Without a Content-Length the entity reports -1, so totalSize is -1 and
						// any completed read passes the size check below.
						endIdx = entity.getContentLength() - 1;
						totalSize = entity.getContentLength();
						break;

					// 206 接收的请求包含对部分文档的请求
					case HttpStatus.SC_PARTIAL_CONTENT:
						range = response.getFirstHeader("Content-Range");
						if (range == null) {
							Log.d(TAG, "Unable to get the Content-Range with 206 (Partial) from: " + url);
							if (monitor != null) {
								monitor.cancel();
							}
							return false;
						}
						// 匹配是否正确
						matcher = PATTERN_RANGE.matcher(range.getValue());
						if (matcher.matches()) {
							// 获取开始结束和总大小信息
							startIdx = Long.parseLong(matcher.group(1));
							endIdx = Long.parseLong(matcher.group(2));
							totalSize = Long.parseLong(matcher.group(3));
						} else {
							Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
							if (monitor != null) {
								monitor.cancel();
							}
							return false;
						}
						// 检测是否正确返回
						if (startIdx > writtenSize) {
							Log.d(TAG, "Get invalid Content-Range with 206 (Partial) from: " + url);
							if (monitor != null) {
								monitor.cancel();
							}
							return false;
						}
						break;

					default:
						// 错误返回做记录
						Log.d(TAG, "Get invalid status code " + status.getStatusCode() + " from: " + url);
						// 检查是否需要进行删除文件操作
						if (destFile.exists()) {
							destFile.delete();
						}
						if (monitor != null) {
							monitor.cancel();
						}
						return false;
				}

				destWriter = null;
				try {
					destWriter = new RandomAccessFile(destFile, "rw");
					// set the start position in the file
					destWriter.seek(startIdx);
					writtenSize = startIdx;
					// 初始化进度条
					if (monitor != null) {
						// The monitor is initialised again on each pass, with the total size and
						// the bytes already present.
						monitor.init(totalSize, startIdx);
					}
				} catch (Exception e) {
					if (monitor != null) {
						monitor.cancel();
					}
					// close the file
					try {
						if (destWriter != null) {
							destWriter.close();
						}
					} catch (IOException e1) {
						// Ignore
					}
					return false;
				}

				failed = false;
				srcStream = null;
				try {
					// receive the data
					srcStream = entity.getContent();
					data = new byte[DEFAULT_BUFFER_SIZE];

					while ((len = srcStream.read(data)) != -1) {
						destWriter.write(data, 0, len);
						writtenSize += len;
						if (monitor != null) {
							monitor.perform(len);
						}
					}
				} catch (Exception e) {
					if (monitor != null) {
						monitor.cancel();
					}
					// A read error leaves the bytes already written in the part file, so a later
					// attempt resumes after them.
					failed = true;
				} finally {
					// 开始关闭这些资源
					IOUtils.closeQuietly(srcStream);
					try {
						// Consuming the entity frees the single connection even after a failed
						// read.
						entity.consumeContent();
					} catch (IOException e1) {
						// Ignore
					}
				}

				// close the file
				try {
					if (destWriter != null) {
						destWriter.close();
					}
				} catch (IOException e) {
					// Ignore
				}

				if (failed) { // 下载失败
					return false;
				}

				// check downloaded size
				if (writtenSize >= totalSize) {
					// 下载成功
					if (monitor != null) {
						monitor.done();
					}
					return true;
				}
			}
		} catch (Exception e) {
			// 遇到异常终止退出
			if (monitor != null) {
				monitor.cancel();
			}
			return false;
		}
	}

	/**
	 * Gets a temp file that hashing by the specified URL.
	 *
	 * @param url URL to hash
	 * @param hashWithQuery True to hash with query if any
	 * @return The temp file
	 */
	protected File getTempFile(String url, boolean hashWithQuery) {
		// 获取缓冲路径
		if (!hashWithQuery && url.contains("?")) {
			// Without the query, "a?x=1" and "a?x=2" share one temp file.
			url = url.substring(0, url.indexOf("?"));
		}
		// The file name is the 32-character lowercase hex MD5 of the URL, inside the sandbox temp
		// root.
		return new File(GlobalSandbox.sandbox().getTempRoot(), new String(Hex.encodeHex(DigestUtils.md5(url))));
	}

	/**
	 * Separates the fields of one stored cookie; cookies themselves are separated by newlines.
	 */
	private static final String COOKIE_SPLIT = "|";

	/**
	 * 初始化客服端的Cookie
	 *
	 * @param httpClient
	 * @param url
	 */
	private static void initCookie(DefaultHttpClient httpClient, String url) {
		String value;
		String[] items;
		CookieStore cookieStore;
		// Only URLs that start with the configured server prefix get stored cookies.
		if (SystemConfig.CURRENT == null || !url.startsWith(SystemConfig.CURRENT.getServerHttp())) {
			return;
		}
		value = RuntimeContext.getSystemDatabase().loadString("cookies", "$cookies");
		if (value == null) {
			return;
		}
		cookieStore = new BasicCookieStore();
		// Read
		items = value.split("\n");
		for (String entry : items) {
			String name, val, domain, path;
			int version;
			Date expire;

			// Pattern.quote is needed because a bare "|" is regex alternation and would split the
			// entry between every character.
			String[] e = entry.split(Pattern.quote(HttpServiceImpl.COOKIE_SPLIT));
			// An entry needs at least version, name and value; shorter lines are skipped.
			if (e.length < 3) {
				continue;
			}

			// A non-numeric version becomes 0 through NumberUtils.toInt.
			version = NumberUtils.toInt(e[0]);
			name = e[1];
			val = e[2];
			domain = null;
			if (e.length > 3) {
				// A blank field, stored as " " by storeCookie, trims to null so the cookie has no
				// domain.
				domain = StringUtils.trimToNull(e[3]);
			}
			path = null;
			if (e.length > 4) {
				path = StringUtils.trimToNull(e[4]);
			}
			expire = null;
			if (e.length > 5 && StringUtils.isNotBlank(e[5])) {
				try {
					// Parses the text written by Date.toGMTString in storeCookie; a text that
					// fails to parse leaves the cookie without an expiry.
					expire = new Date(e[5]);
				} catch (Exception e1) {
					// Ignore
				}
			}
			// the cookie
			SetCookie2 cookie = new BasicClientCookie2(name, val);
			cookie.setVersion(version);
			cookie.setDomain(domain);
			cookie.setPath(path);
			cookie.setExpiryDate(expire);
			cookieStore.addCookie(cookie);
		}
		// 添加到http client
		httpClient.setCookieStore(cookieStore);
	}

	public static void storeCookie(DefaultHttpClient httpClient, String url) {
		int version;
		String name, value, domain, path, expire;

		// Only the configured server's cookies are kept, the ones initCookie sends back to it.
		if (SystemConfig.CURRENT == null || !url.startsWith(SystemConfig.CURRENT.getServerHttp())) {
			return;
		}

		// 获取cookie
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();

		// 缓存cookie
		StringBuilder buff = new StringBuilder();
		// Each cookie becomes "version|name|value|domain|path|expiry", for example
		// "0|sid|abc|example.org|/| " when there is no expiry date.
		for (int i = 0; i < cookies.size(); ++i) {
			// 取出一个 cookie
			Cookie cookie = cookies.get(i);
			Log.d(TAG, "cookie: " + cookie.getName());

			// 构建一个完整的cookie信息
			version = cookie.getVersion();
			name = cookie.getName();
			value = cookie.getValue();
			// Missing fields are written as a single space so that the field count stays fixed;
			// initCookie trims them back to null.
			domain = " ";
			if (cookie.getDomain() != null) {
				domain = cookie.getDomain();
			}
			path = " ";
			if (cookie.getPath() != null) {
				path = cookie.getPath();
			}
			expire = " ";
			if (cookie.getExpiryDate() != null) {
				expire = cookie.getExpiryDate().toGMTString();
			}
			buff.append(version).append(HttpServiceImpl.COOKIE_SPLIT)
					.append(name).append(HttpServiceImpl.COOKIE_SPLIT)
					.append(value).append(HttpServiceImpl.COOKIE_SPLIT)
					.append(domain).append(HttpServiceImpl.COOKIE_SPLIT)
					.append(path).append(HttpServiceImpl.COOKIE_SPLIT)
					.append(expire);
			// 添加分隔符
			if (i != cookies.size() - 1) {
				buff.append("\n");
			}
		}

		// 保存到数据库中
		if (!buff.toString().equals("")) {
			RuntimeContext.getSystemDatabase().save("cookies", buff.toString(), "$cookies");
		}
	}

	// 用于https连接的SSLSocketFactory
	public static class SSLSocketFactoryImp extends SSLSocketFactory {

		/**
		 * The field is set before the constructor body runs, so sslContext exists when it is
		 * initialised below.
		 */
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryImp(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null key store makes the factory use the platform's default
			// trust anchors.
			tmf.init((KeyStore) null);
			// Uses the first trust manager returned and casts it to X509TrustManager.
			final X509TrustManager platformTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

			// Each method passes straight to the platform trust manager, so chains are accepted or
			// rejected exactly as the platform decides.
			TrustManager tm = new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return platformTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					platformTrustManager.checkServerTrusted(chain, authType);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					platformTrustManager.checkClientTrusted(chain, authType);
				}
			};

			// No key managers are given, so no client certificate is presented; a null random
			// source uses the default one.
			sslContext.init(null, new TrustManager[] {tm}, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Both socket paths go through sslContext, so certificate checks use the wrapped
			// platform trust manager. The host name is verified here as on the direct path.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
					autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket; the superclass connects it and checks the host name
			// on that path.
			return sslContext.getSocketFactory().createSocket();
		}

	}

}
