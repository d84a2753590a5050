/*
 * Glide app module base that makes subclasses supply a set of classes.
 */
package app.glide;

import com.bumptech.glide.module.AppGlideModule;

import java.util.Set;

public abstract class RegisteredModuleTypes extends AppGlideModule {

    public abstract Set<Class<?>> getRegisteredClasses();
}
