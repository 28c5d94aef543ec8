/*
 * Abstraction for obtaining a Gson instance, implemented by GsonProvider.
 */
package app.json;

import com.google.gson.Gson;

public interface GsonSupplier {

  Gson get();
}
