/*
 * Lazily creates one BundleFramework and hands the same instance to every caller.
 */
package com.zensalio.bundle;

import com.zensalio.bsf.bundle.BundleFramework;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

public class FrameworkFactory {
	
	private static volatile FrameworkInstance frame ;
    private FrameworkFactory() { }
	
	//静态工厂方法 
	public static  FrameworkInstance  getInstance() 
    { 
		// Double-checked locking on the volatile field means only one thread can create the
		// instance.
		if (frame==null) {
			 synchronized (FrameworkFactory.class) {  
		            if (frame == null) {  
		            	frame = new BundleFramework();  
		            }  
		        }  
		}
		return frame;
        
    }
}
