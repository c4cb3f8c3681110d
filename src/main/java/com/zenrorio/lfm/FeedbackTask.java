/*
 * Sends a user's feedback text to a server on a background thread and reports the outcome through
 * FeedbackListener. doInBackground appends a line with the OS release and code name, the app
 * version code, the package name and the device name. It then posts the text, the package name and
 * a fixed value as form fields to a URL read from ResourceStrings. onPostExecute calls
 * onFeedbackSent for a non-empty response and onFeedbackFail for an empty or null one, and null
 * also covers any exception during the post.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FeedbackTask extends AsyncTask<Object, Void, String>
{
    private Context context;
    private String text;
    private FeedbackListener listener;
    public static interface FeedbackListener{
        void onFeedbackSent();
        void onFeedbackFail();
    };
    public FeedbackTask(Context context, FeedbackListener listener, String text){
        this.context = context;
        this.listener = listener;
        this.text = text;
    }
    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case: maker "abc"
     * with model "abc 10" gives "Abc 10", while maker "abc" with model "X5" gives "Abc X5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives an
     * empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Builds text such as "10 - Q - sdk=29": the release string, then each VERSION_CODES constant
     * whose value equals the running SDK level, so several names sharing one level are all
     * appended. A field that cannot be read keeps -1 and never matches, and if reflection itself
     * is refused only the bare SDK number is returned.
     */
    private String getOS(){
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(Build.VERSION.RELEASE);

            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                int fieldValue = -1;
                try {
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (fieldValue == Build.VERSION.SDK_INT) {
                    builder.append(" - ").append(fieldName).append(" - ").append("sdk=").append(fieldValue);
                }
            }
            return builder.toString();
        } catch (SecurityException e) {
            e.printStackTrace();
            return String.valueOf(Build.VERSION.SDK_INT);
        }
    }
    @Override
    protected String doInBackground(Object... s) {
        try {
            String appVersion = "";
            try {
                android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
                appVersion = String.valueOf(packageInfo.versionCode);
                text += "\n" + String.format("os: %s - app: %s (%s) - phone: %s\n", getOS(), appVersion, context.getPackageName(), getDeviceName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Map<String, String> map1 = new HashMap<>();
            map1.put(ResourceStrings.get(context, R.string.SpitsbergenBecauseQuinineBrown), text);
            map1.put(ResourceStrings.get(context, R.string.EmergenceBringingRemoveFebruaryAppreciative), context.getPackageName());
            map1.put(ResourceStrings.get(context, R.string.BuiltAlongDatumKahler), String.valueOf(300));
            return HttpHelper.Post(ResourceStrings.get(context, R.string.FendallAnyScatteredRulersCreole), map1);
        } catch (Exception e){
            Logger.printStackTrace(e);
            return null;
        }
    }
    @Override
    protected void onPostExecute(String result){
        if (result != null && result.length() > 0)
            listener.onFeedbackSent();
        else
            listener.onFeedbackFail();
        // Runs on the UI thread after doInBackground, so the listener callbacks can touch views.
        super.onPostExecute(result);
    }
}
