/*
 * Replaces, by reflection, the binder-side package manager held in the mPM field of the system
 * context's package manager with a dynamic proxy of IPackageManager. The proxy answers
 * getSdkSandboxPackageName with a fixed string and forwards every other call unchanged to the
 * object it replaced. Tests call enable in setUp, before building the activity group whose
 * children must launch.
 */
package com.telmemex.assistant.mobile.game;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * For tests: lets an ActivityGroup's LocalActivityManager start its child activities under
 * Robolectric, whose package manager lacks the sdk-sandbox query that the launch makes.
 */
public final class ChildActivities {

    private ChildActivities() {
    }

    /**
     * Each call wraps whatever mPM holds at that moment, so a second call stacks a new proxy over
     * the first; the answers stay the same either way.
     */
    public static void enable() throws Exception {
        Class<?> at = Class.forName("android.app.ActivityThread");
        Object thread = at.getMethod("currentActivityThread").invoke(null);
        Object apm = ((Context) at.getMethod("getSystemContext").invoke(thread)).getPackageManager();
        Field field = apm.getClass().getDeclaredField("mPM");
        field.setAccessible(true);
        final Object pm = field.get(apm);
        Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
        field.set(apm, Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] {ipm},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Every other method is forwarded by name with the same arguments to the
                        // saved object; any exception it throws comes back wrapped in an
                        // InvocationTargetException, as Method.invoke does.
                        return "getSdkSandboxPackageName".equals(method.getName()) ? "none" : method.invoke(pm, args);
                    }
                }));
    }
}
