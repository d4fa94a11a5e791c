/*
 * Loads user-supplied target implementations from jar files in a configured directory and keeps
 * each under its context name in a map shared by all instances. addConfig builds a class loader
 * over every .jar file found, instantiates the configured class and keeps the object that
 * setParameter returns, then registers metrics for it; on any failure it closes the loader and
 * rethrows. getTarget looks a target up by context name, and shutdown calls close on each
 * registered target.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.GenericMetricsConfig;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class GenericTargetManager {

	/**
	 * Static, so all instances share it; adding a config with a context name already present
	 * replaces the earlier target.
	 */
	private static HashMap<String,IUserTarget> targetMap = new HashMap<String,IUserTarget>();
	
	public void addConfig(GenericResourceConfig config) throws Exception {
		IUserTarget genericTarget = null;
		File[] files = new File(config.getTargetDirectory()).listFiles(new FilenameFilter() {
	        @Override
	        public boolean accept(File dir, String name) {
	            // Case-insensitive, so "Target.JAR" is included.
	            return name.toLowerCase().endsWith(".jar");
	        }
	    });
	    
	    // listFiles returns null when the path is not a directory or cannot be read.
	    if (files == null)
	    	throw new Exception("Could not list target directory '" + config.getTargetDirectory() + "'");
	    URL[] urls = new URL[files.length];
	    int i = 0;
	    for (File f : files) {
	    	urls[i++] = f.toURI().toURL();
	    }
	    
	    @SuppressWarnings("resource")
	    URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
	    
	    try {
	    	Class<?> clazz = Class.forName(config.getTargetClass(), true, classLoader);
	    	Object target = clazz.newInstance();
		    // If the class is not an IUserTarget, or setParameter returns null, genericTarget
		    // stays null and the else branch below reports the failure.
		    if (target instanceof IUserTarget)
		    	genericTarget = ((IUserTarget) target).setParameter(config.getCtxName(), config.getParameterMap());
	    }
	    catch (Exception e) {
	    	closeLoader(classLoader, e);
	    	throw e;
	    }
	    catch (Throwable t) {
	    	genericTarget = null;
	    	closeLoader(classLoader, t);
	    	throw t;
	    }
	    
	    if (genericTarget != null) {

	    	targetMap.put(config.getCtxName(), genericTarget);
			GenericMetricsConfig metrics = new GenericMetricsConfig(config.getTargetClass(), config.getParameter(),genericTarget);
			metrics.registerMetrics(metrics, "/target/" + config.getCtxName());

	    }
	    else {
	    	Exception failure = new Exception("Could not load class '" + config.getTargetClass() + "'");
	    	closeLoader(classLoader, failure);
	    	throw failure;
	    }
	}
	
	/**
	 * A close failure is attached to the original cause as a suppressed exception instead of
	 * replacing it.
	 */
	private static void closeLoader(URLClassLoader loader, Throwable cause) {
		try {
			loader.close();
		}
		catch (IOException e) {
			cause.addSuppressed(e);
		}
	}
	
	public IUserTarget getTarget(String name) {
		return targetMap.get(name);
	}
	
	private void closeTargets() {
		for (IUserTarget target:targetMap.values()) {
			try {
				target.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void shutdown() {
		closeTargets();
	}
}
