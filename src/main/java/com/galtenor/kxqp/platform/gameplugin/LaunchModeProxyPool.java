/*
 * Tracks which plugin activity class each stub activity is lent to, with a separate pool for each
 * of singleInstance, singleTask and singleTop. In every pool map, a stub class maps to the bound
 * plugin class name, or to null when the stub is free. proxyByClassName is the reverse index.
 * Releasing is done from outside by nulling the entry and removing the reverse mapping.
 */
package com.galtenor.kxqp.platform.gameplugin;

import android.content.pm.ActivityInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LaunchModeProxyPool {
   private final HashMap singleInstanceProxies = new HashMap();
   private final HashMap singleTaskProxies = new HashMap();
   private final HashMap singleTopProxies = new HashMap();
   /**
    * Package-private so that release code can remove a binding directly.
    */
   final HashMap proxyByClassName = new HashMap();

   /**
    * Every stub starts free, mapped to null.
    */
   public LaunchModeProxyPool(Class[] singleInstance, Class[] singleTask, Class[] singleTop) {
      int length = singleInstance.length;

      int index;
      for(index = 0; index < length; ++index) {
         this.singleInstanceProxies.put(singleInstance[index], null);
      }

      length = singleTask.length;

      for(index = 0; index < length; ++index) {
         this.singleTaskProxies.put(singleTask[index], null);
      }

      length = singleTop.length;

      for(index = 0; index < length; ++index) {
         this.singleTopProxies.put(singleTop[index], null);
      }

   }

   // Returns the proxy bound to the class name, or binds a free one when assign is set
   public final Class findOrAssignProxy(String className, int launchMode, boolean assign) {
      // An existing binding is returned whatever launchMode or assign is.
      Class assigned = (Class)this.proxyByClassName.get(className);
      Class result = assigned;
      if(assigned == null) {
         if(assign) {
            // Standard or unknown modes have no map, so nothing is assigned and null is returned.
            HashMap proxies = this.getMapForLaunchMode(launchMode);
            result = null;
            if(proxies != null) {
               Iterator iterator = proxies.entrySet().iterator();

               while(true) {
                  if(!iterator.hasNext()) {
                     break;
                  }

                  Map.Entry entry = (Map.Entry)iterator.next();
                  String owner = (String)entry.getValue();
                  // The first free stub in HashMap order is taken; if both stubs of a mode are
                  // bound, the loop ends and null is returned.
                  if(owner == null) {
                     entry.setValue(className);
                     assigned = (Class)entry.getKey();
                     this.proxyByClassName.put(className, assigned);
                     result = assigned;
                     break;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Standard (LAUNCH_MULTIPLE) and any other value get null.
    */
   final HashMap getMapForLaunchMode(int launchMode) {
      HashMap proxies;
      if(launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
         proxies = this.singleInstanceProxies;
      } else if(launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
         proxies = this.singleTaskProxies;
      } else if(launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
         proxies = this.singleTopProxies;
      } else {
         proxies = null;
      }

      return proxies;
   }
}
