package com.evnelor.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.evnelor.app.MoApplication;

import java.lang.reflect.Array;
import java.util.List;

public final class MiscUtils {
    private MiscUtils() {
    }

    /** Puts the text on the clipboard through the application context. */
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MoApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static byte[] toByteArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    /** Returns a new array of the same component type holding the old elements that fit. */
    public static Object resizeArray(Object array, int newLength) {
        Object result = Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, 0, result, 0, Math.min(Array.getLength(array), newLength));
        return result;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
