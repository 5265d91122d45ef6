// Stand-in for the host runtime's widget base class: the constructors, constants, fields and setup that
// the widget uses, under the host's own names.
package com.solvavo.api.ui;

import android.view.View;

import com.solvavo.vm.LuaTable;

public class LuaWidget extends LuaTable {
    /** The id key. */
    public static final String ЕЕЕЕ0415ЕЕ = "id";
    /** The visibility key. */
    public static final String Е04150415Е0415ЕЕ = "isVisible";

    /** View not built. */
    public static final int щщ0449щщщщ = 0;
    /** View built. */
    public static final int щ04490449щщщщ = 1;

    /** The state: whether the view is built. */
    protected int щщщ0449щщщ = щщ0449щщщщ;
    /** The view. */
    protected transient View щ0449щщ0449щщ;
    /** The parent widget. */
    protected LuaWidget щ04490449щ0449щ0449;

    public LuaWidget(LuaTable table, LuaTable template) {
        this(0, (table != null ? table.map.size() : 0) + (template != null ? template.map.size() : 0), 1.0F, true);
        Ѣ04620462Ѣ04620462ѢѢ(table, template, null);
    }

    public LuaWidget(int arraySize, int hashSize, float loadFactor, boolean isWidget) {
        super(hashSize, loadFactor);
    }

    /** The common setup: the entries of template, then table, then clientProperties. */
    public void Ѣ04620462Ѣ04620462ѢѢ(LuaTable table, LuaTable template, LuaTable clientProperties) {
        for (LuaTable source : new LuaTable[] {template, table, clientProperties}) {
            if (source != null) {
                map.putAll(source.map);
            }
        }
    }

    public int Ѻ047A047AѺѺ047A047AѺ(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }
}
