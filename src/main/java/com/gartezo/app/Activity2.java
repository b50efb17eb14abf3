/*
 * Forwards an incoming call's id and caller to PageCallControl, then closes itself, so it works
 * only as a pass-through launcher.
 */
package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gartezo.callmanager.PageCallControl;

public class Activity2 extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();  //新建Intent对象
        intent.setClass(Activity2.this, PageCallControl.class); //设置要启动的Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intenter = getIntent();
        // call_id defaults to 0 when the extra is absent, and caller may be null; both are passed
        // on unchanged.
        int callId = intenter.getIntExtra("call_id", 0);
        String caller = intenter.getStringExtra("caller");
        intent.putExtra("call_id",callId);
        intent.putExtra("caller", caller);
        // rowid is always 0 for calls that come through this path.
        intent.putExtra("rowid", 0);
        Log.v("Activity2", "call_id="+callId+",caller="+caller);
        startActivity(intent);  //启动Activity
        // Finishing after the launch drops this screen from the back stack, so Back does not
        // return to it.
        finish();               //关闭当前Activity
    }
}
