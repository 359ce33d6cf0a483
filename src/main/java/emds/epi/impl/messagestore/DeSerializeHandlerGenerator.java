/*
 * Reflects over configuration classes and prints Java source text to a PrintStream: round-trip
 * test methods for each ingoing serializer descriptor, and a whole handler class whose write and
 * read methods stream fields through StreamHelper calls. main walks the model's INGOING
 * descriptors, loads each config class by name and prints its non-null and null test cases to
 * standard output. generateSerializeHandler collects the non-static fields once and passes that
 * same list to the export and import generators, so the generated writer and reader visit fields
 * in the same order. Getter and setter expressions are built from field names by bean naming, and
 * a field of an unhandled type is reported on standard error and gets no generated line.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * this class will generate the pattern for the serialize handler classes
 * 
 */
public class DeSerializeHandlerGenerator {


	
	/**
	 * lauch the main program, this is only for 	development
	 * 
	 * @param args
	 * @throws ClassNotFoundException
	 * @throws FileNotFoundException 
	 * 
	 */
	public static void main(String[] args) throws ClassNotFoundException, FileNotFoundException {
		
		// Only descriptors registered for the INGOING serializer mode get test cases.
		OrchestraModel modell = OrchestraModelImpl.getInstance();
		for (MessageSerializerDescriptor current : modell.getMessageSerializerDescriptors(SerializerMode.INGOING)) {
			// The config class is loaded by the name the descriptor stores; a name this class
			// loader cannot find throws ClassNotFoundException out of main and stops generation
			// for the remaining descriptors.
			Class<?> configClass = DeSerializeHandlerGenerator.class.getClassLoader().loadClass( current.getConfigClass());
			
			// Both tests for one descriptor are printed back to back, non-null first, so the
			// output is a run of method bodies to paste into a test class rather than a compilable
			// file.
			generateTestCase( System.out, configClass, current.getEntryName());
			generateNullTestCase( System.out, configClass, current.getEntryName());
		}
	}
	
	
	/**
	 * Prints one test method named from the simple class name plus "NonNull", e.g. a class
	 * FooConfig yields testFooConfigNonNull. The generated body builds a filled instance, stamps
	 * typeName as its serializer type name, writes it through MessageParseConfigMarshalling into a
	 * byte buffer, reads it back and hands source and target to compareObject. The helpers it
	 * calls must exist in the test class that receives the text.
	 */
	public static void generateTestCase(PrintStream printOut, Class<?> classToAnalyze, String typeName) {


		printOut.println("    /**");
		printOut.println("     * Test the serialization of messages");
		printOut.println("     */");
		printOut.println("");
		printOut.println("    @Test");
		printOut.println("    public void test" + classToAnalyze.getSimpleName() +"NonNull() throws TechnicalException, Exception {" );
		printOut.println("");
		printOut.println("        ByteArrayOutputStream bOut = new ByteArrayOutputStream();");
		printOut.println("        " + classToAnalyze.getSimpleName() + " source = createTestObjectWithoutNull( " + classToAnalyze.getSimpleName() + ".class );");
		// typeName is placed inside a Java string literal as is, so the generated test only
		// compiles when the name contains no quote or backslash.
		printOut.println("        source.setSerializerTypeName( \"" + typeName + "\" );");
		printOut.println("        MessageParseConfigMarshalling.getInstance().writeToExternal( new DelayeMessageParsingDescriptor(\"TEST\", source ),  bOut );");
		printOut.println("");
		printOut.println("        " + classToAnalyze.getSimpleName() + " target = (" + classToAnalyze.getSimpleName() + ")MessageParseConfigMarshalling.getInstance().readFromExternal( new ByteArrayInputStream( bOut.toByteArray() )).getConfiguration();");
		printOut.println("        compareObject( " + classToAnalyze.getSimpleName() + ".class, source, target );");
		printOut.println("    }");
		printOut.println("");
		
	}

	/**
	 * Same text as generateTestCase except for the "WithNull" suffix and createTestObjectWithNull,
	 * so the two methods printed for one class have different names.
	 */
	public static void generateNullTestCase(PrintStream printOut, Class<?> classToAnalyze, String typeName) {
		
		
		printOut.println("    /**");
		printOut.println("     * Test the serialization of messages");
		printOut.println("     */");
		printOut.println("");
		printOut.println("    @Test");
		printOut.println("    public void test" + classToAnalyze.getSimpleName() +"WithNull() throws TechnicalException, Exception {" );
		printOut.println("");
		printOut.println("        ByteArrayOutputStream bOut = new ByteArrayOutputStream();");
		printOut.println("        " + classToAnalyze.getSimpleName() + " source = createTestObjectWithNull( " + classToAnalyze.getSimpleName() + ".class );");
		printOut.println("        source.setSerializerTypeName( \"" + typeName + "\" );");
		printOut.println("        MessageParseConfigMarshalling.getInstance().writeToExternal( new DelayeMessageParsingDescriptor(\"TEST\", source ),  bOut );");
		printOut.println("");
		printOut.println("        " + classToAnalyze.getSimpleName() + " target = (" + classToAnalyze.getSimpleName() + ")MessageParseConfigMarshalling.getInstance().readFromExternal( new ByteArrayInputStream( bOut.toByteArray() )).getConfiguration();");
		printOut.println("        compareObject( " + classToAnalyze.getSimpleName() + ".class, source, target );");
		printOut.println("    }");
		printOut.println("");
		
	}	
	
	
	/**
	 * this is the entry point to the class generator
	 * 
	 * @param printOut
	 * @param classToAnalyze
	 */
	public static void generateSerializeHandler( PrintStream printOut, Class<?> classToAnalyze) {
		
		// Static fields are skipped; every other field declared by the class itself is kept,
		// whatever its access, while fields inherited from superclasses are not returned by
		// getDeclaredFields and so are never serialized.
		List<Field> targetFields = new ArrayList<Field>();
		for ( Field field : classToAnalyze.getDeclaredFields() ) {
			if ( ( field.getModifiers() & Modifier.STATIC ) != 0 ) {
				continue;
			}
			targetFields.add(field);
		}
	
		
		// The generated class goes into the config class's own package and is named after it with
		// a "Serialization" suffix.
		printOut.println( "package " + classToAnalyze.getPackage().getName() + ";");
		printOut.println( "");
		printOut.println( "import java.io.IOException;");
		printOut.println( "import java.io.InputStream;");
		printOut.println( "import java.io.OutputStream;");
		printOut.println( "import emds.util.StreamHelper;");
		printOut.println( "import " + classToAnalyze.getCanonicalName() + ";");
		printOut.println( "import emds.epi.decl.modell.MessageSerializationConfig;");
		printOut.println( "import emds.epi.decl.modell.Reference;");
		printOut.println( "import emds.epi.decl.server.message.MessageParseConfigHandler;");
		printOut.println( "");
		printOut.println( "/**");
		printOut.println( " * a handler for serializing configurations of type " + classToAnalyze.getName());
		printOut.println( " * the configuration in an application defined ");
		printOut.println( " * ");
		printOut.println( " * @author Automatically generated" );
		printOut.println( " *");
		printOut.println( " */");
		printOut.println( "");
		printOut.println( "public class " + classToAnalyze.getSimpleName() + "Serialization implements MessageParseConfigHandler {");
		printOut.println( "");
		printOut.println( "    /**");
		printOut.println( "     * Change this field if you serialize a new version of the configuration class");
		printOut.println( "     */");
		printOut.println( "");
		// The generated writer emits this constant as its first byte, and the generated reader
		// consumes that byte before any field.
		printOut.println( "    final static int VERSION = 0;");
		printOut.println( "");
		
		// Both generators receive the same list, so the reader consumes values in exactly the
		// order the writer produced them.
		generateExportMethod( printOut, classToAnalyze, targetFields );
		generateImportMethod( printOut, classToAnalyze, targetFields );
		
		printOut.println( "}" );
		
		
		
		
	}

	/**
	 * Builds the getter call text. For a primitive boolean, "active" gives config.isActive() and a
	 * name already matching is plus capital, such as "isActive", is used unchanged as
	 * config.isActive(). Every other type, including the Boolean wrapper, gets "get" plus the
	 * capitalised name, e.g. "timeout" gives config.getTimeout().
	 */
	private static String makeGetter(Field field) {
		
		if ( field.getType().equals( boolean.class)) {
			if ( field.getName().matches("is[A-Z].*")) {
				return "config." + field.getName() +  "()";
			} else {
				return "config.is" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1)  +  "()";
			}
		}
		return "config.get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1)  +  "()";		
		
	}
	/**
	 * generate the export method for a handler back for a message configuration;
	 */
	public static void generateExportMethod( 
			PrintStream printOut, 
			Class<?> configClass, 
			List<Field> theFields ) {
		printOut.println( "" );
		printOut.println( "    /** " );
		printOut.println( "     * Write the configuration of the underlying" );
		printOut.println( "     * element to the given stream;"  );
		printOut.println( "     * ");
		printOut.println( "     * @param out");
		printOut.println( "     */");
		printOut.println( "" );
		printOut.println( "    public void writeToExternal( MessageSerializationConfig original, OutputStream out ) throws IOException {" );
		printOut.println( "" );
		printOut.println( "        " + configClass.getSimpleName() + " config = (" + configClass.getSimpleName() + ")original;" );
		printOut.println( "        out.write(VERSION);" );

		// Fields are matched on the canonical name of their erased type; the enum test runs only
		// after every fixed name has failed.
		for ( Field field : theFields ) {
			
			String type = field.getType().getCanonicalName();
			if ( type.equals( "java.lang.String" ) ) {
				printOut.println( "        StreamHelper.writeString(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "boolean" ) ) {
				printOut.println( "        StreamHelper.writeBoolean(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "long" ) ) {
				printOut.println( "        StreamHelper.writeLong(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "int" ) ) {
				printOut.println( "        StreamHelper.writeInt(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "char" ) ) {
				printOut.println( "        StreamHelper.writeChar(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "emds.epi.decl.modell.Reference" ) ) {
				printOut.println( "        StreamHelper.writeReference(out, " + makeGetter(field) + ");" );
			} else if ( type.equals( "java.util.List" ) ) {
				
				// The List field must be declared with a type argument, since a raw List fails
				// this ParameterizedType cast with ClassCastException; only List<String> produces
				// a write call.
				Type typ = ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
				if ( typ.equals( String.class)) {
					printOut.println( "        StreamHelper.writeStringArray(out, " + makeGetter(field) + ");" );
				} else {
					// The field name and type go to standard error and no write call is emitted,
					// so that field is left out of the generated writer.
					System.err.println( field.getName() + " --> " + field.getType().getCanonicalName() );
				}
			}  else if ( field.getType().isEnum() ) {
				printOut.println( "        StreamHelper.writeEnum(out, " + makeGetter(field) + ");" );
			} else {
				System.err.println( field.getName() + " --> " + field.getType().getCanonicalName() );
			} 	
			
		}
		// Only the method is closed here; the class's closing brace comes from
		// generateSerializeHandler.
		printOut.println("    }");
		
	}

	
	/**
	 * Returns the setter name without parentheses, because the caller appends the argument. A
	 * primitive boolean "isActive" becomes config.setActive by dropping the "is"; any other name
	 * is capitalised, so "timeout" gives config.setTimeout and a boolean "active" also gives
	 * config.setActive.
	 */
	private static String makeSetter(Field field) {
		if ( field.getType().equals( boolean.class) && field.getName().matches("is[A-Z].*")) {
			return "config.set" + field.getName().substring(2);
		}
		return "config.set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);

	}

	public static void generateImportMethod( 
			PrintStream printOut, 
			Class<?> configClass, 
			List<Field> theFields ) {
		printOut.println( "" );
		printOut.println( "    /**" );
		printOut.println( "     * Read the configuration of the underlying element from the input stream;"  );
		printOut.println( "     * ");
		printOut.println( "     * @param in");
		printOut.println( "     */");
		printOut.println( "" );
		printOut.println( "    public void readFromExternal( MessageSerializationConfig original, InputStream in ) throws IOException {" );
		printOut.println( "" );
		printOut.println( "        " + configClass.getSimpleName() + " config = (" + configClass.getSimpleName() + ")original;" );
		// The version byte is read first so the stream stands at the first field value; the
		// generated code stores it but never checks it.
		printOut.println( "        int version = in.read();" );

		for ( Field field : theFields ) {
			
			String type = field.getType().getCanonicalName();
			if ( type.equals( "java.lang.String" ) ) {
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readString( in ) );" );
			} else if ( type.equals( "boolean" ) ) {
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readBoolean( in ) );" );
			} else if ( type.equals( "long" ) ) {
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readLong( in ) );" );
			} else if ( type.equals( "int" ) ) {
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readInt( in ) );" );
			} else if ( type.equals( "char" ) ) {
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readChar( in ) );" );
			} else if ( type.equals( "emds.epi.decl.modell.Reference" ) ) {
				// The Reference field's type argument must be a plain class, because it is cast to
				// Class and printed as a class literal for readReference. A raw Reference or a
				// parameterised argument makes generation throw ClassCastException here.
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readReference( in, " + 
						((Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0]).getCanonicalName() + ".class ) );" );
			}  else if ( type.equals( "java.util.List" ) ) {
				
				Type typ = ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
				if ( typ.equals( String.class)) {
					printOut.println( "        " + makeSetter( field) + "( StreamHelper.readStringArray( in ) );" );
				} else {
					System.err.println( field.getName() + " --> " + field.getType().getCanonicalName() );
				}
			}else if ( field.getType().isEnum() ) {
				// Enums pass their own class literal so readEnum can resolve the constant; the
				// write side needs no such argument.
				printOut.println( "        " + makeSetter( field ) + "( StreamHelper.readEnum( in, " + field.getType().getCanonicalName() + ".class ) );" );
			} else {
				System.err.println( field.getName() + " --> " + field.getType().getCanonicalName() );
			} 	
			
		}
		printOut.println("    }");
		
	}

	
	
	
	
}
