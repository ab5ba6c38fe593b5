/*
 * Fills the fields of an object that carry Inject with views found by id in a given view, and
 * colors those views as the annotation describes. For each field declared on the instance's own
 * class, parse looks up the id with findViewById and assigns the view unless recolorOnly is set.
 * When col is true, it then configures and applies a customizer that ColoringFactory returns for
 * the field's type. Fields without an id are skipped, and a missing view or any error on one field
 * is logged without stopping the loop.
 */
package com.lanvino.common.util.annotations;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.ColoringProperties;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringFactory;

import java.lang.reflect.Field;

public final class AnnotationParser {
	private static final String LOG_TAG = AnnotationParser.class.getSimpleName();


	private AnnotationParser() {}
	
	
	public static void parse(Object instance, View v, boolean recolorOnly) {
		try {
			// getDeclaredFields returns private fields but not inherited ones, so Inject fields
			// declared on a superclass are never reached.
			Field[] fields = instance.getClass().getDeclaredFields();

			for(Field field : fields) {
				try {
				if(field.isAnnotationPresent(Inject.class)) {
					// reflection fun to inject views
					Inject annotation = field.getAnnotation(Inject.class);
					int id = annotation.id();
					
					ESetting bgEs = annotation.back();
					ESetting fgEs = annotation.fore();
					int imgId = annotation.tag();
					boolean invertColors = annotation.inv();
					boolean doFade = annotation.fade();
					boolean shouldColor = annotation.col();
					
					
					if(id != Integer.MAX_VALUE) {
						View iv = v.findViewById(id);
						if(iv != null) {
							// With recolorOnly the fields keep their current values, and only the
							// coloring is reapplied to the views just looked up.
							if(!recolorOnly) {
								field.setAccessible(true);
								field.set(instance, iv);
							}
							if(shouldColor) {
								ColoringProperties customizer = ColoringFactory.get().getCustomizer(field.getType());
								customizer.setBackgroundColor(bgEs);
								customizer.setForegroundColor(fgEs, invertColors);
								customizer.setTag(imgId);
								customizer.setShouldFade(doFade);
								customizer.setTarget(iv);
								customizer.applyChanges();
							}
						} else {
							Log.w(LOG_TAG, "Could not find view for " + field.getName());
						}
					}
				}
				} catch (Exception e) {
					Log.w(LOG_TAG, "Could not inject " + field.getName(), e);
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Something went wrong, ", e);
		}
	}
	
}
