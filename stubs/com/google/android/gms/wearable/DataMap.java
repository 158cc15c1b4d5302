// Stand-in for the Wearable API's DataMap: typed values by key, kept in insertion order, and a
// byte form (key, type tag, value) that fromByteArray reads back.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only boolean, int, long, float and string values, where the library's map also takes
 * doubles, bytes, arrays, assets and nested maps.
 */
public class DataMap {
    private static final byte BOOLEAN = 1;
    private static final byte INT = 2;
    private static final byte LONG = 3;
    private static final byte FLOAT = 4;
    private static final byte STRING = 6;

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putFloat(String key, float value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putAll(DataMap other) {
        mValues.putAll(other.mValues);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Float ? (Float) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public Object remove(String key) {
        return mValues.remove(key);
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    public int size() {
        return mValues.size();
    }

    public boolean isEmpty() {
        return mValues.isEmpty();
    }

    public void clear() {
        mValues.clear();
    }

    /**
     * Writes this stub's own layout, not the library's encoding. It gives an entry count, then for
     * each entry the key, a one-byte type tag and the value; strings carry a presence flag first
     * so that a null comes back as null.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(mValues.size());
            for (Map.Entry<String, Object> entry : mValues.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    out.writeByte(BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Float) {
                    out.writeByte(FLOAT);
                    out.writeFloat((Float) value);
                } else {
                    out.writeByte(STRING);
                    out.writeBoolean(value != null);
                    if (value != null) {
                        out.writeUTF((String) value);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte type = in.readByte();
                switch (type) {
                    case BOOLEAN: map.putBoolean(key, in.readBoolean()); break;
                    case INT: map.putInt(key, in.readInt()); break;
                    case LONG: map.putLong(key, in.readLong()); break;
                    case FLOAT: map.putFloat(key, in.readFloat()); break;
                    case STRING: map.putString(key, in.readBoolean() ? in.readUTF() : null); break;
                    default: throw new IllegalArgumentException("unknown type " + type + " for " + key);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
        return map;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
