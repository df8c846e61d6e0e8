/*
 * Receives the outcome of a runtime permission request: either all granted, or the denied names
 * plus whether the system will stop prompting for them.
 */
package com.fc.seltetia.permission;

import java.util.List;

public interface PermissionCallback {
    void onAllGranted();

    void onDenied(List<String> permissions,boolean isNeverAskAgainChecked);
}
