package com.briridor.virtuososdk.client;

/**
 * The type of a class that supplies the SDK service's foreground notification; the service
 * starter names it in the start intent.
 */
public interface IForegroundNotificationProvider {
}
