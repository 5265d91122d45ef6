// Stand-in for the host runtime's Activity: its running instance, the Lua handler and the permission
// answer, as the project calls them.
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvavo.vm.LuaFunction;

import app.zenlaren.PermissionHelper;

public class KonyMain extends Activity {
    private static KonyMain instance;

    private final Handler luaHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // what == 1 calls the Lua function in obj with the bundle's two arguments.
            if (m.what == 1) {
                Bundle data = m.getData();
                ((LuaFunction) m.obj).call(data.getSerializable("key0"), data.getSerializable("key1"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static Context getActivityContext() {
        return instance;
    }

    public static KonyMain getActContext() {
        return instance;
    }

    public static Handler getLuaHandler() {
        return instance.luaHandler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(grantResults);
    }
}
