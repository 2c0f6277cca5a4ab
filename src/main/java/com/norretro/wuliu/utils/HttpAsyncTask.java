/*
 * Runs one HTTP request off the main thread through NetUtils.doHttpRequest and returns the result
 * typed by cc. When built with a Context, a progress dialog showing pdMsg stays open from
 * onPreExecute until onPostExecute; subclasses can change pdMsg before execute.
 */
package com.norretro.wuliu.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.beldavik.wuliu.R;

import java.util.Map;

/**http网络请求的异步任务类*/
public class HttpAsyncTask<Result> extends AsyncTask<Map<String, String>, Void, Result> {
	protected String pdMsg="正在加载数据，请稍候...";
	protected ProgressDialog progress;
	private String url;
	private Class<Result> cc;
	private boolean post;
	private Context context;
	public HttpAsyncTask(String url ,Class<Result> cc){
		this.url=url;
		this.cc=cc;
	}
	public HttpAsyncTask(String url ,boolean post,Class<Result> cc){
		this.url=url;
		this.post=post;
		this.cc=cc;
	}
	public HttpAsyncTask(String url ,boolean post, Class<Result> cc, Context context){
		this.url=url;
		this.post=post;
		this.context=context;
		this.cc=cc;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (context!=null) {
			progress= ProgressDialog.show(context, context.getString(R.string.app_name), pdMsg);
		}
	}

	@Override
	protected Result doInBackground(Map<String, String>... params) {
		// Only the first parameter map is sent, and null when execute gets none; the first
		// constructor leaves post false.
		return NetUtils.doHttpRequest(url, params.length==0?null:params[0], post, cc);
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(null!=progress && progress.isShowing())
			progress.dismiss();
	}
}
