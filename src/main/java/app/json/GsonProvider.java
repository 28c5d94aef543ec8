/*
 * Supplies one shared Gson instance that writes null fields when serializing.
 */
package app.json;

import com.google.gson.Gson;

import com.google.gson.GsonBuilder;

public final class GsonProvider implements GsonSupplier {

  public final Gson gson = new GsonBuilder()
      .serializeNulls()
      .create();

  @Override
  public Gson get() {
    return gson;
  }
}
