/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: turns
 * objects into document data and back.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An object maps through its public non-static fields, less those marked @Exclude; getters and
 * setters are not used. Values may be null, strings, booleans and numbers. As in Firestore, whole
 * numbers are stored as Long and the others as Double.
 */
final class DocumentMapper {

    private DocumentMapper() {
    }

    /**
     * Returns a new unmodifiable map of the object's mapped fields.
     */
    static Map<String, Object> toData(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Document data must not be null");
        }
        Map<String, Object> data = new HashMap<>();
        for (Field field : mappedFields(object.getClass())) {
            try {
                data.put(field.getName(), toStoredValue(field.get(object)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read field " + field.getName(), e);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /**
     * Makes an object with the class's no-argument constructor and sets each mapped field the
     * data has, converting numbers to the field's type. A value that does not fit the field, such
     * as text for an int or a Long beyond the int range, throws IllegalArgumentException.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        T object;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + valueType.getName() + " with a no-argument constructor", e);
        }
        for (Field field : mappedFields(valueType)) {
            if (data.containsKey(field.getName())) {
                try {
                    field.set(object, toFieldValue(data.get(field.getName()), field));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot set field " + field.getName(), e);
                }
            }
        }
        return object;
    }

    /**
     * Converts a value to the form it is stored in: Integer, Short and Byte become Long, Float
     * becomes Double.
     */
    static Object toStoredValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /**
     * Compares two stored values, numbers by value (a Long 5 equals a Double 5.0).
     */
    static boolean valuesEqual(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number
                && !(stored instanceof Long && wanted instanceof Long)) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return Objects.equals(stored, wanted);
    }

    private static List<Field> mappedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object toFieldValue(Object value, Field field) {
        Class<?> type = field.getType();
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Null for primitive field " + field.getName());
            }
            return null;
        }
        if (type == long.class || type == Long.class) {
            return wholeNumber(value, Long.MIN_VALUE, Long.MAX_VALUE, field);
        }
        if (type == int.class || type == Integer.class) {
            return (int) wholeNumber(value, Integer.MIN_VALUE, Integer.MAX_VALUE, field);
        }
        if (type == short.class || type == Short.class) {
            return (short) wholeNumber(value, Short.MIN_VALUE, Short.MAX_VALUE, field);
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) wholeNumber(value, Byte.MIN_VALUE, Byte.MAX_VALUE, field);
        }
        if ((type == double.class || type == Double.class) && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if ((type == float.class || type == Float.class) && value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (type == String.class && value instanceof String) {
            return value;
        }
        throw new IllegalArgumentException("Cannot put a " + value.getClass().getSimpleName() + " into field " + field.getName());
    }

    private static long wholeNumber(Object value, long min, long max, Field field) {
        if (!(value instanceof Long) || (Long) value < min || (Long) value > max) {
            throw new IllegalArgumentException("Cannot put " + value + " into field " + field.getName());
        }
        return (Long) value;
    }
}
