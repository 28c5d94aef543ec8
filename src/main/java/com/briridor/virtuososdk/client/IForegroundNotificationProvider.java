package com.briridor.virtuososdk.client;

/**
 * Marks a class that the service starter names as the provider of the engine service's
 * foreground notification.
 */
public interface IForegroundNotificationProvider {
}
