package y.util;

import y.base.DataProvider;

/**
 * Factory methods for ready-made DataProviders.
 */
public class DataProviders {
  private DataProviders() {
  }

  /**
   * Returns a provider that answers every key with the given value. getInt and getDouble unwrap a
   * Number, getBool a Boolean.
   */
  public static DataProvider createConstantDataProvider(final Object value) {
    return new DataProvider() {
      public Object get(Object dataHolder) {
        return value;
      }

      public int getInt(Object dataHolder) {
        // A null value reads as 0, 0.0 or false; a value of another type makes the cast in Maps
        // throw ClassCastException.
        return Maps.intValue(value);
      }

      public double getDouble(Object dataHolder) {
        return Maps.doubleValue(value);
      }

      public boolean getBool(Object dataHolder) {
        return Maps.boolValue(value);
      }
    };
  }

  /**
   * Returns a provider whose getBool answers the negation of the given provider's getBool. The
   * other accessors are passed on unchanged.
   */
  public static DataProvider createNegatedDataProvider(final DataProvider dp) {
    return new DataProvider() {
      public Object get(Object dataHolder) {
        // Returns the negated Boolean so that get and getBool agree; dp is asked again on every
        // call, so its changes show through.
        return Boolean.valueOf(!dp.getBool(dataHolder));
      }

      public int getInt(Object dataHolder) {
        return dp.getInt(dataHolder);
      }

      public double getDouble(Object dataHolder) {
        return dp.getDouble(dataHolder);
      }

      public boolean getBool(Object dataHolder) {
        return !dp.getBool(dataHolder);
      }
    };
  }
}
