/*
 * Gson-mapped record of an authentication type name and whether it is registered, with the flag
 * stored under the JSON key isRegistered. Equality and hashing cover both fields.
 */
package app.auth.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SystemAuthModel {
    @SerializedName("type")
    private final String type;
    @SerializedName("isRegistered")
    private final boolean registered;

    public SystemAuthModel(String type, boolean registered) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.registered = registered;
    }

    @Override
    public String toString() {
        return "SystemAuthModel(type=" + this.type + ", isRegistered=" + this.registered + ")";
    }

    @Override
    public int hashCode() {
        String typeValue = this.type;
        // The flag adds 1 when true and 0 when false. For example, type pin with registered true
        // hashes to pin's string hash times 31, plus 1.
        int result = (typeValue != null ? typeValue.hashCode() : 0) * 31;
        int registeredHash = this.registered ? 1 : 0;

        return result + (registeredHash != 0 ? 1 : registeredHash);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SystemAuthModel) {
                SystemAuthModel that = (SystemAuthModel)other;
                // Equality requires the same type text and the same flag, so a registered and an
                // unregistered model of one type differ.
                if (Intrinsics.areEqual(this.type, that.type) && this.registered == that.registered) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
