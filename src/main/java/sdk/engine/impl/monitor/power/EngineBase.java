package sdk.engine.impl.monitor.power;

/**
 * Receives the battery level and power connection changes of a {@link app.filewatch.StateSource}.
 */
public interface EngineBase {
    void onBatteryLevelChanged(int level);

    void onPowerConnected();

    void onPowerDisconnected();
}
