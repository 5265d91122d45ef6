/*
 * Wraps a camera view as a script-table widget, keeping its id, visibility and failure callback in
 * the inherited table and mirroring them onto the view. The view is built lazily by getWidget.
 * createCamera applies the stored visibility and listener, then sets щщщ0449щщщ to щ04490449щщщщ,
 * so later setTable and setVisibility calls push changes straight to the view. Camera failures go
 * from the listener through notifyFailure to a message posted on the script handler. cleanup drops
 * the view and resets that state, so a later getWidget rebuilds it.
 */
package app.zenlaren;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.api.ui.ZenlaRen.KonyZenlaRen;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;

public class ZenlaRenWidget extends LuaWidget {
    private KonyZenlaRen camera;

    private static final String luaTypeName = "LuaZenlaRen";

    public static final String ON_FAILURE = "onFailure";

    public ZenlaRenWidget(LuaTable luaTable) {
        super(luaTable, null);
    }

    public ZenlaRenWidget(LuaTable luaTable, LuaTable template, LuaTable clientProperties) {
        // The second argument to the parent constructor is the combined entry count of the three
        // tables, each null table counting as zero; e.g. 3 + 0 + 2 gives 5.
        super(0, ((luaTable != null) ? luaTable.map.size() : 0) +
            ((template != null) ? template.map.size() : 0) +
            ((clientProperties != null) ? clientProperties.map.size() : 0), 1.0F, true);

        // luaTable is dereferenced here, so it must be non-null even though the size sum above
        // tolerates null.
        super.setTable(ЕЕЕЕ0415ЕЕ, luaTable.getTable(ЕЕЕЕ0415ЕЕ));

        super.Ѣ04620462Ѣ04620462ѢѢ(luaTable, template, clientProperties);

        // Visibility and the failure callback are copied only when present; a nil entry leaves
        // whatever the inherited initializer stored.
        Object isVisible = luaTable.getTable(Е04150415Е0415ЕЕ);
        if (isVisible != LuaNil.nil) {
            super.setTable(Е04150415Е0415ЕЕ, isVisible);
        }

        Object onFailureCallback = luaTable.getTable(ON_FAILURE);
        if (onFailureCallback != LuaNil.nil) {
            super.setTable(ON_FAILURE, onFailureCallback);
        }
    }

    @Override
    public Object getTable(Object key) {
        return super.getTable(key);
    }

    @Override
    public void setTable(Object key, Object value) {
        super.setTable(key, value);

        // Until createCamera has run, values are only stored in the table; createCamera reads them
        // back later, so no change is lost.
        if (щщщ0449щщщ == щ04490449щщщщ) {
            Ѩ046804680468Ѩ0468ѨѨ(key, value);
        }
    }

    /**
     * Pushes one property change onto the view; keys other than visibility and the failure
     * callback are ignored. The key must be a String; intern lets an equal string match the
     * compile-time constant ON_FAILURE by ==.
     */
    public void Ѩ046804680468Ѩ0468ѨѨ(Object key, Object value) {
        if (щщщ0449щщщ == щщ0449щщщщ) {
            return;
        }
        String localKey = ((String) key).intern();

        if (localKey == Е04150415Е0415ЕЕ) {
            if (value != null && value != LuaNil.nil) {
                boolean visible = (Boolean) value;
                camera.applyVisibility(Ѻ047A047AѺѺ047A047AѺ(visible));
            }
        } else if (localKey == ON_FAILURE) {
            if (value != null && value != LuaNil.nil) {
                // One shared CameraFailureHandler serves every registration, and notifyFailure
                // reads the current callback from the table when a failure fires, so replacing the
                // callback needs no new listener.
                camera.setOnZenlaRenFailureListener(cameraListener);
            }
        }
    }

    private void createCamera() {
        camera = new KonyZenlaRen(KonyMain.getActivityContext());

        Object isVisible = super.getTable(Е04150415Е0415ЕЕ);
        if (isVisible != LuaNil.nil) {
            // Here the value goes through CommonUtil conversion before unboxing, unlike the direct
            // Boolean cast in the setTable path.
            boolean visible = ((Boolean) CommonUtil.ѡѡѡѡѡ0461ѡѡ(isVisible)).booleanValue();
            camera.applyVisibility(Ѻ047A047AѺѺ047A047AѺ(visible));
        }

        Object onFailureCallback = super.getTable(ON_FAILURE);
        if (onFailureCallback != LuaNil.nil) {
            camera.setOnZenlaRenFailureListener(cameraListener);
        }

        щщщ0449щщщ = щ04490449щщщщ;
    }

    public void setImageClassifier(ImageClassifier imageClassifier) {
        if (camera != null) {
            camera.setKonyImageClassifier(imageClassifier);
        }
    }

    public void startDetection() {
        if (camera != null) {
            camera.startDetection();
        }
    }

    public void stopDetection() {
        if (camera != null) {
            camera.stopDetection();
        }
    }

    public void setVisibility(boolean visibility) {
        // Visibility is always recorded in the table, so a view created later picks it up in
        // createCamera.
        super.setTable(Е04150415Е0415ЕЕ, new Boolean(visibility));

        if (щщщ0449щщщ == щ04490449щщщщ) {
            camera.applyVisibility(Ѻ047A047AѺѺ047A047AѺ(visibility));
        }

    }

    /**
     * Returns the existing view, or creates one when the state is щщ0449щщщщ and records it in
     * щ0449щщ0449щщ; in any other state with no view it returns null.
     */
    public View getWidget() {

        if (camera != null) {
            return camera;
        }

        // Initialize if not
        if (щщщ0449щщщ == щщ0449щщщщ) {
            createCamera();
            щ0449щщ0449щщ = camera;
        }
        return camera;
    }

    private class CameraFailureHandler implements KonyZenlaRen.ZenlaRenFailureListener {

        @Override
        public void onFailure(int error) {
            notifyFailure(error);
        }
    }

    private KonyZenlaRen.ZenlaRenFailureListener cameraListener = new CameraFailureHandler();

    /**
     * Posts a message with what=1, the callback as obj, and a bundle holding this widget under
     * "key0" and the error code as a Double under "key1" (error 3 becomes 3.0). Nothing is sent
     * when no callback is set.
     */
    public void notifyFailure(int error) {
        Object luaCallback = super.getTable(ON_FAILURE);
        if (luaCallback != LuaNil.nil) {
            Message m = Message.obtain();
            m.what = 1;
            m.obj = luaCallback;
            Bundle data = new Bundle(2);
            data.putSerializable("key0", this);
            data.putSerializable("key1", Double.valueOf(error));
            m.setData(data);

            KonyMain.getActContext();
            KonyMain.getLuaHandler().sendMessage(m);
        }
    }

    public String getType() {
        return "ZenlaRen";
    }

    public String getID() {
        return super.getTable(ЕЕЕЕ0415ЕЕ).toString();
    }

    /**
     * Afterwards the view is null and the state is back to щщ0449щщщщ, so the next getWidget
     * builds a fresh view.
     */
    public void cleanup() {
        if (camera != null) {
            camera.cleanup();
        }
        camera = null;
        щщщ0449щщщ = щщ0449щщщщ;
    }

    public LuaWidget getParent() {
        return щ04490449щ0449щ0449;
    }

    @Override
    public String toString() {
        return "LuaZenlaRen: " + getTable(ЕЕЕЕ0415ЕЕ);
    }

    public void setFontColor(Object ffc[]) {

    }

    public void setEnabled(boolean flag) {

    }

    public void setFocus() {
    }

    public void setWeight() {
    }

    public void ѨѨѨѨ04680468ѨѨ(int alpha) {
    }

    public void ѨѨѨ0468Ѩ0468ѨѨ(int angle) {
    }

    public int getWidth() {
        return 0;
    }

    /**
     * Does nothing until the view exists.
     */
    public void handleOrientationChange(int orientation) {
        if (camera != null) {
            camera.handleOrientationChange();
        }
    }

    public Object getProperty(String propertyName) {
        return super.getTable(propertyName);
    }

    public Hashtable getProperties(){

        /* Nothing as of now*/
        return null;
     
    }

    public LuaWidget getChildWidget(String childid){

        /* Camera do not have any child  */
        return null;
     
    }

    public ArrayList<LuaWidget> getChildWidgets() {

        /* Camera do not have any child  */
        return null;
     
    } 
}
