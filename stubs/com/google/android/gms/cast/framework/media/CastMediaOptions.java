// Stand-in for the Play services cast framework's CastMediaOptions (play-services-cast-framework is
// not served).
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    public final ImagePicker imagePicker;
    public final NotificationOptions notificationOptions;

    CastMediaOptions(ImagePicker imagePicker, NotificationOptions notificationOptions) {
        this.imagePicker = imagePicker;
        this.notificationOptions = notificationOptions;
    }

    public static final class Builder {
        private ImagePicker imagePicker;
        private NotificationOptions notificationOptions;

        public Builder setImagePicker(ImagePicker imagePicker) {
            this.imagePicker = imagePicker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(imagePicker, notificationOptions);
        }
    }
}
