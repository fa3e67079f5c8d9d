/*
 * Converts Externalizable objects to and from Base64 text and back. convertToString writes the
 * class name, passed through YGFIOHandler.encode, as a serialized string, then the object's own
 * writeExternal data, into one ObjectOutputStream. convertToObject reverses this: it reads the
 * name, checks that the class is Externalizable, creates it with its no-argument constructor and
 * lets readExternal read the rest of the same stream. A single shared instance is exposed by
 * getInstance, and the superclass receives the Externalizable class object.
 */
package y.io.gml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;

import y.io.YGFIOHandler;
import y.io.graphml.Base64;
import y.util.AbstractStringConverter;

/** 
 * StringConverter implementation that
 * encodes <code>Externalizable</code> objects into Strings and decodes Strings into
 * <code>Externalizable</code> objects.
 */
class ExternalizableStringConverter extends AbstractStringConverter {
 
  private static final ExternalizableStringConverter INSTANCE =
    new ExternalizableStringConverter();

  public static ExternalizableStringConverter getInstance() {
    return INSTANCE;
  }

  /**
   * Filled in by the first constructor call; it has no initializer, so the value set while
   * INSTANCE is built during class initialization is kept.
   */
  static Class externalizableClass;

  protected ExternalizableStringConverter() {
    super( externalizableClass == null ? (externalizableClass = loadClass("java.io.Externalizable")) : externalizableClass );
  }

  /**
   * Every parse or class failure surfaces as an IllegalArgumentException with a fixed message, so
   * callers see no difference between bad Base64 content, a wrong class and a failing
   * readExternal.
   */
  protected Object convertToObject( String string ) throws IllegalArgumentException {
    byte[] bytes = Base64.decode( string );
    ByteArrayInputStream bais = null;
    ObjectInputStream ois = null;
    try {
      bais = new ByteArrayInputStream( bytes );
      ois = new ObjectInputStream( bais );

      // the encoded data has to start with the class name written as a plain string
      // (4 header bytes followed by a string record)
      if( bytes.length <= 4 ||
          ( bytes[4] != ObjectStreamConstants.TC_STRING &&
            bytes[4] != ObjectStreamConstants.TC_LONGSTRING ) ) {
        throw new InvalidClassException( "class name expected" );
      }
      // The header check above ensures that readObject reads a string record here rather than some
      // other serialized object.
      final String cname = YGFIOHandler.decode( (String) ois.readObject() );
      try {
        // only Externalizable classes may be loaded and instantiated from the encoded data
        final Class cls = Class.forName( cname, false, ExternalizableStringConverter.class.getClassLoader() );
        if( !Externalizable.class.isAssignableFrom( cls ) ) {
          throw new InvalidClassException( cname );
        }
        // The class needs an accessible no-argument constructor; otherwise the exceptions caught
        // below are turned into InvalidClassException and then into IllegalArgumentException.
        final Object result = cls.newInstance();
        ( (Externalizable) result ).readExternal( ois );

        return result;
      } catch( InstantiationException ie ) {
        throw new InvalidClassException( ie.getMessage() );
      } catch( IllegalAccessException iae ) {
        throw new InvalidClassException( iae.getMessage() );
      }

    } catch (IOException ioe) {
      throw new IllegalArgumentException( "unable to parse Externalizable value" );
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException( "unable to parse Externalizable value" );
    }
    finally {
      if( ois != null ) {
        try {
          ois.close();
        } catch (IOException e) {
          // ignore
        }
      }
      if( bais != null ) {
        try {
          bais.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  protected String convertToString(Object object) throws IllegalArgumentException {
    ObjectOutputStream oos = null;
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      // The name goes first so that convertToObject can pick the class before reading any instance
      // data.
      oos.writeObject( YGFIOHandler.encode(object.getClass().getName()) );
      if( object instanceof Externalizable ) {
        ((Externalizable)object).writeExternal(oos);
      } else {
        // This is not an IOException, so it passes the catch below unchanged and keeps its own
        // message.
        throw new IllegalArgumentException("Object must be Externalizable");
      }
      // Flushing pushes buffered block data into baos so that toByteArray sees the complete
      // record.
      oos.flush();
      return Base64.encode(baos.toByteArray());
    } catch (IOException ioe) {
      throw new IllegalArgumentException("Unable to write Externalizable value");
    }
    finally {
      try {
        if( oos != null ) {
          // implicitly flushes
          oos.close();
          baos.close();
        }
      } catch( IOException e ) {
        // ignore
      }
    }
  }


  /**
   * A missing class is reported as an Error rather than a checked exception, so it can be thrown
   * from the constructor call.
   */
  static Class loadClass( final String className ) {
    try {
      return Class.forName( className );
    } catch( final ClassNotFoundException e ) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
