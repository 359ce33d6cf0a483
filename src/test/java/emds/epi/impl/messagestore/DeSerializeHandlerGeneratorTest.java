/*
 * Checks DeSerializeHandlerGenerator for MessageSerializationConfig in two ways. First, the text
 * main prints must contain the expected generated test methods. Second, the handler source
 * produced by generateSerializeHandler must compile with the system Java compiler against the test
 * classpath.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import emds.epi.decl.modell.MessageSerializationConfig;

public class DeSerializeHandlerGeneratorTest {

    /** J31 */
    @Test
    void printsTestMethodsAndACompilingHandler(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream tests = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Captures standard output while main runs. It is restored in finally so that a failing
        // main cannot leave System.out redirected for later tests.
        System.setOut(new PrintStream(tests, true, StandardCharsets.UTF_8));
        try {
            DeSerializeHandlerGenerator.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String printed = tests.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("public void testMessageSerializationConfigNonNull()"), printed);
        assertTrue(printed.contains("public void testMessageSerializationConfigWithNull()"), printed);
        assertTrue(printed.contains("source.setSerializerTypeName( \"XML\" );"), printed);

        ByteArrayOutputStream source = new ByteArrayOutputStream();
        DeSerializeHandlerGenerator.generateSerializeHandler(new PrintStream(source, true, StandardCharsets.UTF_8),
                MessageSerializationConfig.class);
        // javac needs a public top-level class to sit in a file of the same name, so this file
        // name has to agree with the class the generator emits.
        Path file = dir.resolve("MessageSerializationConfigSerialization.java");
        Files.writeString(file, source.toString(StandardCharsets.UTF_8));
        // A result of 0 means the compile succeeded. On failure, the generated source becomes the
        // assertion message.
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-classpath", System.getProperty("java.class.path"), file.toString());
        assertEquals(0, result, source.toString(StandardCharsets.UTF_8));
    }
}
