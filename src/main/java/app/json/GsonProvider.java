package app.json;

import com.google.gson.Gson;

import f.j.e.e_2;

public final class GsonProvider implements GsonSupplier {

  /**
   * Built once per provider; get() always returns this same instance.
   */
  public final Gson gson = new e_2()
      .d()
      .b();

  @Override
  public Gson get() {
    return gson;
  }
}
