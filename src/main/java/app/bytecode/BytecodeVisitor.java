/*
 * Declares the callbacks an instruction emitter receives: one per instruction form, from method
 * and field calls to jumps, labels and constants, plus visitIntPair for maxStack and maxLocals,
 * and visitEnd.
 */
package app.bytecode;

public interface BytecodeVisitor {

    void visitMethodInsn(int opcode, String owner, String name, String desc);

    void visitVarInsn(int opcode, int var);

    void visitLabel(Label label);

    void visitFieldInsn(int opcode, String owner, String name, String desc);

    void visitTypeInsn(int opcode, String type);

    void visitIntInsn(int opcode, int operand);

    void visitLdcInsn(Object cst);

    void visitJumpInsn(int opcode, Label label);

    void visitOpcode(int opcode);

    void visitIincInsn(int var, int increment);

    void visitIntPair(int maxStack, int maxLocals);

    void visitEnd();
}
