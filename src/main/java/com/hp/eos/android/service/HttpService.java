/*
 * Declares the HTTP calls the runtime makes through one shared instance, httpService, which is a
 * HttpServiceImpl. Requests come as GET and POST overload families, each with a variant that
 * returns the raw HttpResponse and one that returns a String. Downloads return either a File or,
 * when the caller names the destination file, a boolean.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

/**
 * HTTP requests and downloads, with the cookies of the session.
 */
public interface HttpService {
	/**
	 * Implicitly public static final: one shared instance for every caller.
	 */
	HttpService httpService = new HttpServiceImpl();

	/**
	 * Three separate connectivity checks: any network, Wi-Fi, or mobile data.
	 */
	boolean isConnected();

	boolean isWifi();

	boolean isMobile();

	/**
	 * Each overload adds one list to the previous one: first query parameters, then headers, both
	 * as name-value pairs.
	 */
	HttpResponse get(String url);

	HttpResponse get(String url, List<NameValuePair> queryParams);

	HttpResponse get(String url, List<NameValuePair> queryParams, List<NameValuePair> headers);

	/**
	 * The same requests as get, but the result is given as a String instead of an HttpResponse.
	 */
	String getAsString(String url);

	String getAsString(String url, List<NameValuePair> queryParams);

	String getAsString(String url, List<NameValuePair> queryParams, List<NameValuePair> headers);

	/**
	 * A POST whose body is the form params. The optional query parameters and headers come in the
	 * same order as for get.
	 */
	HttpResponse post(String url, List<NameValuePair> params);

	HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> queryParams);

	HttpResponse post(String url, List<NameValuePair> params, List<NameValuePair> queryParams,
			List<NameValuePair> headers);

	String postAsString(String url, List<NameValuePair> params);

	String postAsString(String url, List<NameValuePair> params, List<NameValuePair> queryParams);

	String postAsString(String url, List<NameValuePair> params, List<NameValuePair> queryParams,
			List<NameValuePair> headers);

	/**
	 * A POST whose body is a ready-made entity, such as a file or raw bytes, instead of form
	 * pairs.
	 */
	HttpResponse post(String url, HttpEntity entity);

	HttpResponse post(String url, HttpEntity entity, List<NameValuePair> queryParams);

	HttpResponse post(String url, HttpEntity entity, List<NameValuePair> queryParams,
			List<NameValuePair> headers);

	String postAsString(String url, HttpEntity entity);

	String postAsString(String url, HttpEntity entity, List<NameValuePair> queryParams);

	String postAsString(String url, HttpEntity entity, List<NameValuePair> queryParams,
			List<NameValuePair> headers);

	/**
	 * These overloads return the File they produce. The caller may also give a retry count, the
	 * hashWithQuery flag, or both, and the monitor receives the progress.
	 */
	File download(String url, ProgressMonitor monitor);

	File download(String url, boolean hashWithQuery, ProgressMonitor monitor);

	File download(String url, int retryCount, ProgressMonitor monitor);

	File download(String url, int retryCount, boolean hashWithQuery, ProgressMonitor monitor);

	/**
	 * The caller chooses the file, so the result is only a boolean.
	 */
	boolean download(String url, File destFile, ProgressMonitor monitor);

	boolean download(String url, File destFile, int retryCount, ProgressMonitor monitor);
}
