/*
 * Generates concrete bodies, through Javassist, for the abstract command methods of
 * DefaultTransactionClient. implementAbstract copies each abstract method into the generated class
 * and gives it a body. That body checks every argument for null and refuses to run once destroyed
 * is set. It then routes by the first argument to a shard, takes a shard client of the kind
 * matching the command interface, and forwards the call with the same arguments. shardClientType
 * picks that client kind from the interfaces that declare the method.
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

public class DefaultTransactionClientEnhancer extends AbstractEnhancer<DefaultTransactionClient> {

    public DefaultTransactionClientEnhancer() throws NotFoundException, CannotCompileException, IOException{
        super();
    }

    @Override
    protected void implementAbstract(CtClass newClass, CtMethod abstractMethod, List<CtClass> definedClasses)
            throws Exception {
        // The copy keeps the abstract method's name, parameters and return type but belongs to
        // newClass, so the generated class can override it.
        CtMethod implementMethod = CtNewMethod.copy(abstractMethod, newClass, null);
        newClass.addMethod(implementMethod);
        // Clearing only the ABSTRACT bit keeps the other modifiers, such as public, and makes the
        // copy a concrete method that can take the body set next.
        implementMethod.setModifiers(implementMethod.getModifiers() & ~Modifier.ABSTRACT);
        implementMethod.setBody(generateMethodBody(abstractMethod, shardClientType(definedClasses)));
    }

    /**
     * The source uses Javassist's $args (all arguments as an array), $1 (the first argument, used
     * as the route key) and $$ (all arguments passed on unchanged). destroyed and
     * shardClientSupplier must therefore be reachable from the generated class. For a method named
     * getObject, the last statement reads "return shardClient.getObject($$);". The client's class
     * and supplier method come from shardClientType.
     */
    private String generateMethodBody(CtMethod abstractMethod, ShardClientType shardClientType){
        return
        join(
                "{",
                "for(int i=0; i<$args.length; i++){",
                "	com.jd.jim.cli.util.Assert.notNull($args[i]);",
                "}",
                "if (destroyed.get()) {",
                "	throw new com.jd.jim.cli.exception.IllegalOperationException(\"The cluster has been destroyed,no longer able to execute command.\");",
                "}",
                "com.jd.jim.cli.topology.Shard shard = shardClientSupplier.getRouteKeyShard($1);",
                "com.jd.jim.cli.core.", shardClientType.getClassName(), " shardClient = shardClientSupplier.", shardClientType.getMethodName(), "(shard);",
                "return shardClient." , abstractMethod.getName(), "($$);",
                "}");
    }

    /**
     * Order matters: binary interfaces are tested first, then string, then object. A method whose
     * interfaces include none of the six fails with IllegalOperationException.
     */
    private ShardClientType shardClientType(List<CtClass> definedClasses){
        if(contain(definedClasses, CommandsForBinary.class) || contain(definedClasses, AsyncCommandsForBinary.class)){
            return ShardClientType.shardClientForBinary;
        } else if(contain(definedClasses, CommandsForString.class) || contain(definedClasses, AsyncCommandsForString.class)){
            return ShardClientType.shardClientForString;
        } else if(contain(definedClasses, CommandsForObject.class) || contain(definedClasses, AsyncCommandsForObject.class)){
            return ShardClientType.shardClientForObject;
        } else {
            throw new IllegalOperationException("method must in interfaces CommandsForXXX");
        }
    }
}
