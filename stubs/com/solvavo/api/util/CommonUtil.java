// Stand-in for the host runtime's CommonUtil: only the conversion that the widget calls.
package com.solvavo.api.util;

import com.solvavo.vm.LuaNil;

public class CommonUtil {
    /** A Lua value as a Boolean: as in Lua, only nil and false are false. */
    public static Boolean ѡѡѡѡѡ0461ѡѡ(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value != null && value != LuaNil.nil);
    }
}
