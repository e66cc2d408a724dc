/*
 * Interface with a badge call that can throw ShortcutBadgeException and a list of supported
 * launchers.
 */
package com.dorsazo.app.BadgerControl;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {
    void executeBadge(Context context, ComponentName componentName, int i) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
