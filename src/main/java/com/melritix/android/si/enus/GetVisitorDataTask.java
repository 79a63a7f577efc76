package com.melritix.android.si.enus;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Reads the logged-in visitor off the UI thread and hands it to the callback on the UI thread;
 * null means nobody is logged in.
 */
public class GetVisitorDataTask extends AsyncTask<Void, Void, VisitorObject> {

    public interface PostExecution {
        void onPostExecution(VisitorObject result);
    }

    Context mContext;
    PostExecution postExecution;

    public GetVisitorDataTask(Context context, PostExecution onPost) {
        mContext = context;
        postExecution = onPost;
    }

    @Override
    protected VisitorObject doInBackground(Void... unused) {
        try {
            return CallDBSQLMethod.getVisitorData(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(VisitorObject result) {
        if (postExecution != null) {
            postExecution.onPostExecution(result);
        }
    }
}
