/*
 * Generates concrete bodies, at runtime with Javassist, for DefaultCluster's abstract command
 * methods. implementAbstract copies each abstract method into the new class, clears the abstract
 * bit and sets a body. The body rejects null arguments, refuses calls after destroy, looks up the
 * shard for the first argument and delegates to the same-named method on a shard client. The kind
 * of shard client follows from which command interfaces appear in definedClasses.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.command.AsyncCommandsForBinary;
import com.jd.jim.cli.command.AsyncCommandsForObject;
import com.jd.jim.cli.command.AsyncCommandsForString;
import com.jd.jim.cli.command.CommandsForBinary;
import com.jd.jim.cli.command.CommandsForObject;
import com.jd.jim.cli.command.CommandsForString;
import com.jd.jim.cli.exception.IllegalOperationException;

import java.io.IOException;
import java.util.List;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class DefaultClusterEnhancer extends AbstractEnhancer<DefaultCluster> {

    public DefaultClusterEnhancer()
            throws NotFoundException, CannotCompileException, IOException {
        super();
    }

    protected void implementAbstract(CtClass newClass,
                                     CtMethod abstractMethod,
                                     List<CtClass> definedClasses)
            throws Exception {
        CtMethod implementMethod = CtNewMethod.copy(abstractMethod, newClass, null);
        newClass.addMethod(implementMethod);
        // Masking out only ABSTRACT keeps the method's other modifiers, such as public.
        implementMethod.setModifiers(implementMethod.getModifiers() & ~Modifier.ABSTRACT);
        implementMethod.setBody(generateMethodBody(abstractMethod, shardClientType(definedClasses)));
    }

    /**
     * In Javassist source, $args is the argument array, $1 is the first parameter (the routing
     * key) and $$ passes all parameters in order. For a method named get, the last statement
     * becomes "return shardClient.get($$);".
     */
    private String generateMethodBody(CtMethod abstractMethod, ShardClientType shardClientType) {
        return join(
                "{",
                "for(int i=0; i<$args.length; i++){",
                "	com.jd.jim.cli.util.Assert.notNull($args[i]);",
                "}",
                "if (destroyed.get()) {",
                "	throw new com.jd.jim.cli.exception.IllegalOperationException(\"The cluster has been destroyed,no longer able to execute command.\");",
                "}",

                "com.jd.jim.cli.topology.Shard shard = shardClientSupplier.getShard($1);",
                "com.jd.jim.cli.core.", shardClientType.getClassName(), " shardClient = shardClientSupplier.", shardClientType.getMethodName(), "(shard);",

                "return shardClient.", abstractMethod.getName(), "($$);",
                "}"
        );
    }

    /**
     * The checks run in the order binary, string, object, and the first match wins. If
     * definedClasses holds both a binary and a string interface, the binary client is used. With
     * none of them, it throws.
     */
    private ShardClientType shardClientType(List<CtClass> definedClasses) {
        if (contain(definedClasses, CommandsForBinary.class) || contain(definedClasses, AsyncCommandsForBinary.class)) {
            return ShardClientType.shardClientForBinary;
        } else if (contain(definedClasses, CommandsForString.class) || contain(definedClasses, AsyncCommandsForString.class)) {
            return ShardClientType.shardClientForString;
        } else if (contain(definedClasses, CommandsForObject.class ) || contain(definedClasses, AsyncCommandsForObject.class)) {
            return ShardClientType.shardClientForObject;
        } else {
            throw new IllegalOperationException("method must in interfaces CommandsForXXX");
        }
    }


}
