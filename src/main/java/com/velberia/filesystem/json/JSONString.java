package com.velberia.filesystem.json;

/**
 * The <code>JSONString</code> interface allows a
 * <code>toJSONString()</code> method so that a class can
 * change the behavior of <code>JSONObject.toString()</code>,
 * <code>JSONArray.toString()</code> and <code>JSONWriter.value(</code>Object<code>)</code>.The
 * <code>toJSONString</code> method will be used instead of the default
 * behavior of using the Object's <code>toString()</code> method and
 * numerical values will not be quoted.
 */
public interface JSONString {

    /**
     * Returns JSON text that callers embed as is, without quoting, so it must already be valid
     * JSON.
     */
    public String toJSONString();
}
