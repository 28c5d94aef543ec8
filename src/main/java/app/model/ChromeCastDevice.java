/*
 * Immutable value holding a cast device's id, display name and whether it is selected, with
 * value-based equality.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

public final class ChromeCastDevice {

  public final String id;

  public final String name;

  public final boolean selected;

  /**
   * A null id or name is rejected at construction, so the null branches in hashCode never apply to
   * objects built through this constructor.
   */
  public ChromeCastDevice(String id, String name,
      boolean selected) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(name, "name");
    this.id = id;
    this.name = name;
    this.selected = selected;
  }

  public final String getId() {
    return this.id;
  }

  public final String getName() {
    return this.name;
  }

  public final boolean isSelected() {
    return this.selected;
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof ChromeCastDevice) {
        ChromeCastDevice device = (ChromeCastDevice) other;
        // Two devices are equal only if id, name and selected all match, so the same device
        // compares unequal to itself in its selected and unselected forms.
        if (Intrinsics.areEqual(this.id, device.id) && Intrinsics.areEqual(this.name, device.name) && this.selected
            == device.selected) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    // The hash is (id.hashCode() * 31 + name.hashCode()) * 31, plus 1 when selected and 0
    // otherwise.
    String value = this.id;
    int result = (value != null ? value.hashCode() : 0) * 31;
    value = this.name;
    result = (result + (value != null ? value.hashCode() : 0)) * 31;
    boolean selectedValue = this.selected;
    int selectedHash = selectedValue ? 1 : 0;
    if (selectedValue) {
      selectedHash = 1;
    }

    return result + selectedHash;
  }

  public String toString() {
    return "ChromeCastDevice(id=" + this.id + ", name=" + this.name + ", isSelected="
        + this.selected + ")";
  }
}
