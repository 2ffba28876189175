/*
 * Generates, at runtime with Javassist, concrete bodies for DefaultPipelineClient's abstract
 * command methods. Each body checks that no argument is null and that the client is not destroyed,
 * routes on the first argument, and delegates to the same-named method on a shard client chosen
 * from the command interfaces in definedClasses.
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

public class DefaultPipelineClientEnhancer extends AbstractEnhancer<DefaultPipelineClient> {
    public DefaultPipelineClientEnhancer() throws NotFoundException, CannotCompileException, IOException {
        super();
    }

    @Override
    protected void implementAbstract(CtClass newClass, CtMethod abstractMethod,
                                     List<CtClass> definedClasses) throws Exception {
        CtMethod implementMethod = CtNewMethod.copy(abstractMethod, newClass, null);
        newClass.addMethod(implementMethod);
        // Masking out only ABSTRACT keeps the copied method's other modifiers.
        implementMethod.setModifiers(implementMethod.getModifiers() & ~Modifier.ABSTRACT);
        implementMethod.setBody(generateMethodBody(abstractMethod, shardClientType(definedClasses)));
    }

    /**
     * Unlike the cluster enhancer, the local variable is declared with the async class name of the
     * chosen shard client type. The method name is reused and $$ forwards every parameter in
     * order.
     */
    private String generateMethodBody(CtMethod abstractMethod, ShardClientType shardClientType) {
        return join(
                "{",
                "	for(int i=0; i<$args.length; i++){",
                "		com.jd.jim.cli.util.Assert.notNull($args[i]);",
                "	}",
                "	if (destroyed.get()) {",
                "		throw new com.jd.jim.cli.exception.IllegalOperationException(\"The cluster has been destroyed, no longer able to execute command.\");",
                "	}",
                "	com.jd.jim.cli.topology.Shard shard = shardClientSupplier.getShard($1);",
                "	com.jd.jim.cli.core.", shardClientType.getAsyncClassName(), " shardClient = shardClientSupplier.", shardClientType.getMethodName(), "(shard);",
                "	return shardClient.", abstractMethod.getName(), "($$);",
                "}"
        );

    }

    /**
     * The checks run in the order binary, string, object, and the first match wins. Sync and async
     * forms of an interface map to the same client type; anything else throws.
     */
    private ShardClientType shardClientType(List<CtClass> definedClasses) {
        if (contain(definedClasses, CommandsForBinary.class) || contain(definedClasses, AsyncCommandsForBinary.class)) {
            return ShardClientType.shardClientForBinary;
        } else if (contain(definedClasses, CommandsForString.class) || contain(definedClasses, AsyncCommandsForString.class)) {
            return ShardClientType.shardClientForString;
        } else if (contain(definedClasses, CommandsForObject.class ) || contain(definedClasses, AsyncCommandsForObject.class)) {
            return ShardClientType.shardClientForObject;
        } else {
            throw new IllegalOperationException("method must be in interfaces CommandsForXXX");
        }
    }

}
