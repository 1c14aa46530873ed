/*
 * Chooses the speech recognition service to use. resolve collects every service that answers the
 * RecognitionService interface, writes the package manager's runtime enabled state for each
 * component and its app onto copies of their info, and reads the system's configured recognizer.
 * select then returns the configured service if it is usable; otherwise it returns the first
 * usable one, with system apps before others and then in name order, or null when none is usable.
 * Because select works on plain data, it can be called without a Context.
 */
package cn.bririvio.housingrecord;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.speech.RecognitionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SpeechServiceResolver {

    static ComponentName resolve(Context context) {
        List<ServiceInfo> services = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE), 0
        );
        for (ResolveInfo info : resolved) {
            if (info.serviceInfo == null) {
                continue;
            }
            // Copies are changed instead of the objects held by the ResolveInfo.
            ServiceInfo service = new ServiceInfo(info.serviceInfo);
            int componentState = pm.getComponentEnabledSetting(
                    new ComponentName(service.packageName, service.name)
            );
            // DEFAULT keeps the manifest value. Any other state overrides it, and only ENABLED
            // counts as enabled.
            if (componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                service.enabled = componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
            if (service.applicationInfo != null) {
                service.applicationInfo = new ApplicationInfo(service.applicationInfo);
                int packageState = pm.getApplicationEnabledSetting(service.packageName);
                if (packageState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    service.applicationInfo.enabled =
                            packageState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                }
            }
            services.add(service);
        }
        String configured;
        // If reading the setting throws SecurityException, the result is treated as no configured
        // service.
        try {
            configured = Settings.Secure.getString(
                    context.getContentResolver(), "voice_recognition_service"
            );
        } catch (SecurityException ignored) {
            configured = null;
        }
        return select(configured, services);
    }

    // Prefers the configured service; otherwise system services first, then by name.
    static ComponentName select(String configured, List<ServiceInfo> discovered) {
        // A malformed setting unflattens to null, which matches nothing and leads to the fallback
        // order.
        ComponentName configuredComponent = configured == null
                ? null : ComponentName.unflattenFromString(configured);
        List<ServiceInfo> searchable = new ArrayList<>();
        for (ServiceInfo service : discovered) {
            // A service is usable only when it is enabled, exported, and belongs to an app that
            // has info and is enabled.
            if (!service.enabled
                    || !service.exported
                    || service.applicationInfo == null
                    || !service.applicationInfo.enabled) {
                continue;
            }
            ComponentName component = new ComponentName(service.packageName, service.name);
            // The configured service wins as soon as it is found usable, whatever the sort order.
            if (component.equals(configuredComponent)) {
                return component;
            }
            searchable.add(service);
        }
        // The sort key is 0 for system apps and 1 for others, then "package/name". For example, a
        // system service in package z beats a non-system one in package a.
        searchable.sort(Comparator
                .comparingInt((ServiceInfo service) ->
                        (service.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 0 : 1)
                .thenComparing(service -> service.packageName + "/" + service.name));
        if (searchable.isEmpty()) {
            return null;
        }
        ServiceInfo selected = searchable.get(0);
        return new ComponentName(selected.packageName, selected.name);
    }
}
