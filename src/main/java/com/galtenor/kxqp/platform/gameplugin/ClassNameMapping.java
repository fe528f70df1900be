package com.galtenor.kxqp.platform.gameplugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Binds names to a fixed pool of classes. A binding is permanent, and duplicate classes in the
 * array collapse into one entry.
 */
public final class ClassNameMapping {

    final HashMap nameToClass = new HashMap();

    final HashMap classToName = new HashMap();

    public ClassNameMapping(Class[] classes) {
        int count = classes.length;
        for (int i = 0; i < count; i++) {
            classToName.put(classes[i], null);
        }
    }

    /**
     * With mapping false, only names that are already bound resolve. Otherwise null comes back
     * once every class has a name.
     */
    public final Class resolveClass(String className, boolean mapping) {
        Class cls = (Class) nameToClass.get(className);
        if (cls != null) {
            return cls;
        }
        if (!mapping) {
            return null;
        }
        if (classToName.size() == nameToClass.size()) {
            return null;
        }
        // bind the name to the first class that has no name yet
        Iterator iterator = classToName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((String) (entry).getValue()) == null) {
                entry.setValue(className);
                cls = (Class) entry.getKey();
                nameToClass.put(className, cls);
                return (Class) entry.getKey();
            }
        }
        return null;
    }

    public final String getNameForClass(Class cls) {
        return (String) classToName.get(cls);
    }
}
