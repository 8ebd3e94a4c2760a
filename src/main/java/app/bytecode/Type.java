package app.bytecode;

/**
 * A Java type given by its descriptor, e.g. "I", "[I" or "Ljava/lang/String;", as ClassWriter
 * puts it into the constant pool.
 */
public final class Type {

    /** Sort of an object type. */
    public static final int OBJECT = 10;
    /** Sort of an array type. */
    public static final int ARRAY = 9;
    /** Sort of a method type. */
    public static final int METHOD = 11;

    /**
     * The kind of this type: 0 void, 1 boolean, 2 char, 3 byte, 4 short, 5 int, 6 float, 7 long,
     * 8 double, ARRAY, OBJECT or METHOD.
     */
    public final int sort;

    public final String descriptor;

    public Type(String descriptor) {
        this.descriptor = descriptor;
        switch (descriptor.charAt(0)) {
            case 'L': sort = OBJECT; break;
            case '[': sort = ARRAY; break;
            case '(': sort = METHOD; break;
            case 'Z': sort = 1; break;
            case 'C': sort = 2; break;
            case 'B': sort = 3; break;
            case 'S': sort = 4; break;
            case 'I': sort = 5; break;
            case 'F': sort = 6; break;
            case 'J': sort = 7; break;
            case 'D': sort = 8; break;
            default: sort = 0; break;
        }
    }

    /**
     * The internal name of an object type, e.g. "java/lang/String"; other types give their
     * descriptor.
     */
    public String getInternalName() {
        if (sort == OBJECT) {
            return descriptor.substring(1, descriptor.length() - 1);
        }
        return descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
