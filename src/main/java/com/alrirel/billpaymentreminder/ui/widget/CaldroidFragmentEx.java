package com.alrirel.billpaymentreminder.ui.widget;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.roomorama.caldroid.CaldroidFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

public class CaldroidFragmentEx extends CaldroidFragment {

    @Override
    public void onDetach() {
        // This runs the DialogFragment version of onDetach and skips the one in CaldroidFragment.
        SuperCall.exec(DialogFragment.class, this, "onDetach");
    }

    /**
     * Caldroid 3 takes a cell's background as a Drawable; the callers name a resource.
     */
    public void setBackgroundResourceForDate(int backgroundRes, Date date) {
        setBackgroundDrawableForDate(ContextCompat.getDrawable(requireContext(), backgroundRes), date);
    }

    public static class SuperCall {

        // Runs the named no-argument method of the given class on a fresh instance that
        // carries this object's field values, then copies the fields back.
        public static <Type, ChildType extends Type> void exec(Class<Type> type, ChildType child, String functionName) {
            try {
                // The type must have a public no-argument constructor, or the call fails and is
                // rethrown as a RuntimeException.
                Type parent = type.newInstance();
                shareVars(type, child, parent);
                type.getMethod(functionName).invoke(parent);
                shareVars(type, parent, child);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * This copies every declared instance field, final included, from the given class up to
         * but not including Object. Both objects share the same references. Static fields are
         * shared anyway, and a static final one can't be set on the JVM.
         */
        private static <Type, SourceType extends Type, TargetType extends Type> void shareVars(Class<Type> type, SourceType source, TargetType target) throws IllegalArgumentException, IllegalAccessException {
            do {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    field.set(target, field.get(source));
                }
                type = (Class<Type>) type.getSuperclass();
            } while (type != Object.class);
        }

    }


}
