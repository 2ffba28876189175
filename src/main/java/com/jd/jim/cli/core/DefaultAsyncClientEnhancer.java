/*
 * Uses Javassist to generate bodies for the abstract command methods of a DefaultAsyncClient
 * subclass. Each generated method checks its arguments and the destroyed flag, picks the shard
 * from its first argument, and forwards the same call to that shard's binary, string or object
 * client. The client kind comes from the command interfaces listed in definedClasses.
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

public class DefaultAsyncClientEnhancer extends AbstractEnhancer<DefaultAsyncClient> {

    public DefaultAsyncClientEnhancer() throws NotFoundException, CannotCompileException, IOException {
        super();
    }

    @Override
    protected void implementAbstract(CtClass newClass, CtMethod abstractMethod, List<CtClass> definedClasses) throws Exception {
        // The copy keeps the abstract method's signature in newClass, and clearing the ABSTRACT
        // bit makes it a concrete method.
        CtMethod implementMethod = CtNewMethod.copy(abstractMethod, newClass, null);
        newClass.addMethod(implementMethod);
        implementMethod.setModifiers(implementMethod.getModifiers() & (~Modifier.ABSTRACT));
        implementMethod.setBody(generateMethodBody(abstractMethod, shardClientType(definedClasses)));
    }


    /**
     * In Javassist source $args is the argument array, $1 the first argument and $$ the full
     * argument list; destroyed and shardClientSupplier resolve to the protected fields of
     * DefaultAsyncClient.
     */
    private String generateMethodBody(CtMethod abstractMethod, ShardClientType shardClientType) {
        return join("{",
                "\tfor(int i=0; i<$args.length; i++){",
                "\t\tcom.jd.jim.cli.util.Assert.notNull($args[i]);",
                "\t}",
                "\tif (destroyed.get()) {",
                "\t\tthrow new com.jd.jim.cli.exception.IllegalOperationException(\"The cluster has been destroyed, no longer able to execute command.\");",
                "\t}",
                "\tcom.jd.jim.cli.topology.Shard shard = shardClientSupplier.getShard($1);",
                "\tcom.jd.jim.cli.core.",shardClientType.getAsyncClassName()," shardClient = shardClientSupplier.",shardClientType.getMethodName(),"(shard);",
                "\treturn shardClient.",abstractMethod.getName(),"($$);",
                "}");
    }

    /**
     * Binary is tested first, then String, then Object, so a method listed under more than one
     * kind gets the first match; any other interface throws IllegalOperationException.
     */
    private ShardClientType shardClientType(List<CtClass> definedClasses) {
        if (contain(definedClasses, CommandsForBinary.class) || contain(definedClasses, AsyncCommandsForBinary.class)) {
            return ShardClientType.shardClientForBinary;
        } else if (contain(definedClasses, CommandsForString.class) || contain(definedClasses, AsyncCommandsForString.class)) {
            return ShardClientType.shardClientForString;
        } else if (contain(definedClasses, CommandsForObject.class) || contain(definedClasses, AsyncCommandsForObject.class)) {
            return ShardClientType.shardClientForObject;
        } else {
            throw new IllegalOperationException("method must be in interfaces CommandsForXXX");
        }
    }
}
