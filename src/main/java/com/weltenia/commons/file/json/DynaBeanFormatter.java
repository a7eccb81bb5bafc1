/*
 * Writes a value as a JSON object by reading its properties through reflection, using a class and
 * method names produced by decodeText. A property list comes from the object that the first
 * looked-up method returns. Each property's name and value are then read, and the value is written
 * between context.enter and context.exit, so depth and path follow the nesting. Pretty printing
 * adds newlines and indentation built from the context's initial indent, its depth and its indent
 * text. Failures from reflected calls are unwrapped so that their causes propagate.
 */
package com.weltenia.commons.file.json;

import com.weltenia.commons.file.json.io.OutputSource;
import com.weltenia.commons.file.json.util.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class DynaBeanFormatter
        implements Formatter {

    private static final byte[] keyBytes = new byte[] {};

    /**
     * Only its low two bits are used, as the last argument of one decodeText call.
     */
    private static int keySeed = 197;

    /** Instance of this object. */
    public static DynaBeanFormatter INSTANCE = new DynaBeanFormatter();

    /**
     * Instantiates a new dyna bean formatter.
     */
    DynaBeanFormatter() {
    }

    /**
     * Decodes a string from the key bytes, starting after the given offset.
     */
    private static String decodeText(short enigma0, int enigma1, short enigma2) {
        try {
            byte[] key = keyBytes;
            int index = enigma0 + 4;
            int current = 111 - enigma2 * 8;
            int position = 0;
            byte[] result = new byte[enigma1 + 3];
            int last = enigma1 + 2;
            if (key == null) {
                current = index - last - 8;
            }
            while (true) {
                index++;
                result[position] = (byte) current;
                if (position == last) {
                    break;
                }
                position++;
                current = current - key[index] - 8;
            }
            return new String(result, 0).intern();
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, checked ones included, without wrapping it.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public boolean format(JSON.JSONContext context, Object src, Object value, OutputSource source)
            throws Exception {
        // The brace is written first, so even a failed lookup leaves the output starting an
        // object.
        source.append('{');
        // Counts written properties; it drives the comma separators and the closing newline.
        int count = 0;
        try {
            Class<?> beanClass = ClassUtil.findClass(decodeText((short) 34, 34, keyBytes[9]));
            byte dynaClassSeed = (byte) -keyBytes[21];
            byte dynaClassLength = keyBytes[16];
            Object dynaClass = beanClass.getMethod(
                    decodeText(dynaClassSeed, dynaClassLength, (byte) (dynaClassLength & 7))).invoke(value);
            Object[] properties = (Object[]) dynaClass.getClass()
                    .getMethod(decodeText(keyBytes[15], (byte) -keyBytes[2], (byte) (keySeed & 3)))
                    .invoke(dynaClass);

            // A null or empty property array yields just "{}".
            if (properties != null && properties.length > 0) {
                byte nameLength = (byte) -keyBytes[24];
                // The name getter is resolved once on the first element's class and then used for
                // every element.
                Method nameGetter = properties[0].getClass().getMethod(
                        decodeText((byte) (keyBytes[9] - 1), nameLength, (byte) (nameLength - 3)));
                byte valueLength = keyBytes[9];
                Method valueGetter = beanClass.getMethod(
                        decodeText((short) 32, valueLength, (byte) (valueLength + 1)), String.class);
                JSONHint hint = context.getHint();
                int length = properties.length;

                for (int i = 0; i < length; i++) {
                    Object name = null;
                    try {
                        name = nameGetter.invoke(properties[i]);
                    } catch (InvocationTargetException e) {
                        // Rethrown so the catch at the end unwraps it; other reflection failures
                        // leave the name null.
                        throw e;
                    } catch (Exception e) {
                        // the property is skipped when its name cannot be read
                    }
                    if (name == null) {
                        continue;
                    }

                    Object propertyValue = null;
                    // A failure here is held back until the key is written and context.enter has
                    // run, so the context path names the failing property.
                    Exception cause = null;
                    try {
                        propertyValue = valueGetter.invoke(value, name);
                    } catch (Exception e) {
                        cause = e;
                    }

                    if (cause == null) {
                        // A property whose value is the very object src is skipped, which keeps
                        // that reference from being written back into itself.
                        if (propertyValue == src) {
                            continue;
                        }
                        if (context.isSuppressNull() && propertyValue == null) {
                            continue;
                        }
                    }

                    if (count != 0) {
                        source.append(',');
                    }
                    if (context.isPrettyPrint()) {
                        source.append('\n');
                        int initialIndent = context.getInitialIndent();
                        int depth = context.getDepth();
                        // Keys sit one level deeper than the object, e.g. initial indent 0 and
                        // depth 1 give two indent texts.
                        for (int j = 0; j < initialIndent + depth + 1; j++) {
                            source.append(context.getIndentText());
                        }
                    }
                    StringFormatter.serialize(context, name.toString(), source);
                    source.append(':');
                    if (context.isPrettyPrint()) {
                        source.append(' ');
                    }
                    context.enter(name, hint);
                    if (cause != null) {
                        throw cause;
                    }
                    // The value is first converted by preformatInternal and then written at the
                    // deeper level.
                    context.formatInternal(context.preformatInternal(propertyValue), source);
                    context.exit();
                    count++;
                }
            }
        } catch (InvocationTargetException exception) {
            // Errors and runtime exceptions are thrown as they are, and any other cause is thrown
            // as a checked Exception.
            if (exception.getCause() instanceof Error) {
                throw (Error) exception.getCause();
            } else if (exception.getCause() instanceof RuntimeException) {
                throw (RuntimeException) exception.getCause();
            } else {
                throw (Exception) exception.getCause();
            }
        } catch (Exception e) {
            // other failures are reported too, as the output may end in a key with no value
            throw e;
        }

        // The closing brace goes one level shallower than the keys; with no properties written it
        // follows "{" directly.
        if (context.isPrettyPrint() && count > 0) {
            source.append('\n');
            int initialIndent = context.getInitialIndent();
            int depth = context.getDepth();
            for (int j = 0; j < initialIndent + depth; j++) {
                source.append(context.getIndentText());
            }
        }
        source.append('}');
        return true;
    }

    /**
     * The cast to T is erased, so the throwable leaves unchanged, and the return type lets callers
     * write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable exception) throws T {
        throw (T) exception;
    }
}
