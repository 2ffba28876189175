package com.jd.jim.cli.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象增强器，通过javassist完成类的增强
 *
 */
public abstract class AbstractEnhancer<T> {
    /**
     * getClass() names the logger after the concrete subclass, not this class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The default ClassPool is shared by the whole JVM, so class names made here must be unique
     * across every enhancer.
     */
    protected final ClassPool classPool = ClassPool.getDefault();

    /**
     * do not ignore multiple class loader environments.
     * 为了使javassist在多类加载器的环境下生效
     */
    private static final Map<String, Class<?>> ENHANCE_CLASS_MAP_CACHE = new ConcurrentHashMap<>();

    protected AbstractEnhancer() {
        // The context loader of the thread that builds the enhancer is added so that classPool can
        // find classes that the system loader cannot see.
        ClassPath path = new LoaderClassPath(Thread.currentThread().getContextClassLoader());
        classPool.appendClassPath(path);
    }

    /**
     * 被代理后的类名后缀
     * @return
     */
    protected String getEnhancedClassNameSuffix() {
        return "$$Enhanced";
    }

    /**
     * enhance base class
     * 入口函数
     * @param parentClass
     * @param dumpEnhancedClass
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public final <E extends T> Class<E> enhance(Class<? extends T> parentClass, boolean dumpEnhancedClass) throws Exception {
        String enhancedClassName = parentClass.getName().concat(this.getEnhancedClassNameSuffix());
        //同一个父类的增强过程串行执行
        synchronized (parentClass) {
            try {
                //优先从容器中拿，如果容器中有，则直接从容器中拿
                logger.info("enhanceMethod->enhancedClassName:{} callerLoader:{} threadCurLoader:{}", enhancedClassName, AbstractEnhancer.class.getClassLoader(), Thread.currentThread().getContextClassLoader());
                // classPool.get throws NotFoundException when no enhanced class has been made yet,
                // which sends the first call into makeClassWhenNotFoundException.
                CtClass ctClass = classPool.get(enhancedClassName);
                if (ctClass != null) {
                    logger.info("enhanceMethod->enhancedClassName:{} ctClass:{} isFrozen:{}", enhancedClassName, ctClass, ctClass.isFrozen());
                }
                logger.info("enhanceMethod->ENHANCE_CLASS_MAP_CACHE size:{}", ENHANCE_CLASS_MAP_CACHE.size());
                Class<?> destClass;
                if ((destClass = ENHANCE_CLASS_MAP_CACHE.get(enhancedClassName)) != null) {
                    return (Class<E>) destClass;
                }
                // The CtClass already exists in the pool here, so the class was made before,
                // possibly through a different loader.
                return makeClassWhenClassNotFoundException(parentClass, dumpEnhancedClass, enhancedClassName);
            } catch (NotFoundException e) {
                logger.debug("enhanceMethod->enter NotFoundException");
                return makeClassWhenNotFoundException(parentClass, dumpEnhancedClass, enhancedClassName);
            } catch (Error ex) {
                logger.error("enhance occur error", ex);
                throw ex;
            }
        }
    }

    /**
     * 先通过线程上下文类加载器加载增强类，加载不到时将classPool中已冻结的增强类解冻后重新生成
     * @param parentClass
     * @param dumpEnhancedClass
     * @param enhancedClassName
     * @param <E>
     * @return
     * @throws Exception
     */
    private <E extends T> Class<E> makeClassWhenClassNotFoundException(Class<? extends T> parentClass, boolean dumpEnhancedClass, String enhancedClassName) throws Exception {
        try {
            // A loader that can already see the enhanced class is used first, so the class is not
            // defined again.
            return (Class<E>) Class.forName(enhancedClassName, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException ex) {
            logger.debug("enhanceMethod->enter ClassNotFoundException");
            Class<?> destClass = null;

            CtClass ctClass = classPool.get(enhancedClassName);
            if (ctClass != null
                    && ctClass.isFrozen()) {
                // A CtClass is frozen after toClass; it must be defrosted before toClass can run
                // again, this time beside the parent class.
                ctClass.defrost();
                destClass = ctClass.toClass(parentClass);
                ENHANCE_CLASS_MAP_CACHE.put(enhancedClassName, destClass);
            } else {
                // An earlier attempt failed before toClass and left the class unfinished in the
                // pool; it is made anew.
                return makeClassWhenNotFoundException(parentClass, dumpEnhancedClass, enhancedClassName);
            }
            return (Class<E>) destClass;
        }
    }

    /**
     * enhanced class may didn't create when catching NotFoundException so it is necessary to create the cc class
     *
     * @param parentClass
     * @param dumpEnhancedClass
     * @return
     * @throws Exception
     */
    private <E extends T> Class<E> makeClassWhenNotFoundException(Class<? extends T> parentClass, boolean dumpEnhancedClass, String enhancedClassName) throws Exception {
        CtClass theClass = makeClass(parentClass, enhancedClassName);
        if (dumpEnhancedClass) {
            // writeFile writes the class file to the current directory for inspection.
            theClass.writeFile();
        }
        Class<?> destClass = theClass.toClass(parentClass);
        ENHANCE_CLASS_MAP_CACHE.put(enhancedClassName, destClass);
        logger.info("enhanceMethod->ENHANCE_CLASS_MAP_CACHE size:{}", ENHANCE_CLASS_MAP_CACHE.size());
        return (Class<E>) destClass;
    }

    /**
     * useful string combine method
     *
     * @param lines
     * @return
     */
    protected String join(String... lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * recursive interface to search for all declared methods.
     *
     * @param theClass class to scan
     * @param methodClassesMapper store methods and its defined interfaces' name
     * @throws Exception
     */
    private void scanInterfaces(CtClass theClass, Map<CtMethod, List<CtClass>> methodClassesMapper) throws Exception {
        // Depth first over every superinterface; a method declared in several interfaces collects
        // all of them in its list, and a shared parent interface can be added more than once.
        for (CtClass iface : theClass.getInterfaces()) {
            for (CtMethod method : iface.getMethods()) {
                List<CtClass> classes = methodClassesMapper.get(method);
                if (classes == null) {
                    classes = new ArrayList<>();
                    methodClassesMapper.put(method, classes);
                }
                classes.add(iface);
            }
            scanInterfaces(iface, methodClassesMapper);
        }
    }

    /**
     * make base on super class and interfaces.<br/>
     * only abstract methods will be enhanced. other method will be that as same as super class.<br/>
     * all inheritable (non-private) constructors in super class will be replicated
     *
     * @param parentClass
     * @return new CC class
     * @throws Exception
     */
    private CtClass makeClass(Class<? extends T> parentClass, String enhancedClassName) throws Exception {
        CtClass parentCtClass = classPool.get(parentClass.getName());

        Map<CtMethod, List<CtClass>> methodClassesMapper = new HashMap<>();
        scanInterfaces(parentCtClass, methodClassesMapper);

        CtClass newClass = classPool.makeClass(enhancedClassName, parentCtClass);
        inheritAndMakePublicAllConstructors(newClass);

        //实现所有抽象方法
        for (CtMethod ctMethod : newClass.getMethods()) {
            // Only methods that are still abstract are generated; concrete inherited methods are
            // left as they are.
            if ((ctMethod.getModifiers() & Modifier.ABSTRACT) != 0) {
                List<CtClass> definedClasses = methodClassesMapper.get(ctMethod);
                implementAbstract(newClass, ctMethod, definedClasses);
            }
        }

        // The class is marked non-abstract only after every abstract method has a body.
        newClass.setModifiers(newClass.getModifiers() & ~Modifier.ABSTRACT);
        return newClass;
    }

    /**
     * 需要子类实现的被代理类的映射方法
     * @param newClass
     * @param ctMethod
     * @param definedClasses
     * @throws Exception
     */
    protected abstract void implementAbstract(CtClass newClass, CtMethod ctMethod, List<CtClass> definedClasses) throws Exception;

    /**
     *  传递所有的构造方法
     * @param newClass
     * @throws CannotCompileException
     * @throws NotFoundException
     */
    void inheritAndMakePublicAllConstructors(CtClass newClass) throws CannotCompileException, NotFoundException {
        CtClass superclazz = newClass.getSuperclass();
        CtConstructor[] cs = superclazz.getDeclaredConstructors();
        int n = 0;
        for (int i = 0;i<cs.length; i++) {
            CtConstructor c = cs[i];
            int mod = c.getModifiers();
            if (isInheritable(mod, newClass, superclazz)) {
                // Each generated constructor passes its arguments to the super constructor with
                // the same parameters and is made public whatever its original access.
                CtConstructor cons = CtNewConstructor.make(c.getParameterTypes(),
                        c.getExceptionTypes(), newClass);
                cons.setModifiers(Modifier.PUBLIC);//可以再次扩展
                newClass.addConstructor(cons);
                n++;
            }
        }

        // With no usable super constructor the class could not be created, so generation fails
        // early.
        if (n < 1)
            throw new CannotCompileException("no inheritable constructor in "
                    + superclazz.getName());
    }

    private boolean isInheritable(int mod, CtClass newClass, CtClass superclazz) {
        if (Modifier.isPrivate(mod))
            return false;
        else if (Modifier.isPackage(mod)) {
            String pname = newClass.getPackageName();
            String pname2 = superclazz.getPackageName();
            if (pname == null)
                return pname2 == null;
            else
                return pname.equals(pname2);
        }
        else
            return true;
    }

    /**
     * 判断是否相等
     * @param ctClass
     * @param c
     * @return
     */
    protected boolean typeEquals(CtClass ctClass, Class<?> c) {
        // c.getPackage() can return null for a class in the default package or an array class, so
        // this line would throw.
        String cPackageName = c.getPackage().getName();
        String cName = c.getName();
        String packageName = ctClass.getPackageName();
        String name = ctClass.getName();
        if (StringUtils.equals(cPackageName, packageName) && StringUtils.equals(cName, name)) {
            return true;
        }
        return false;
    }

    /**
     * 判断列表中是否包含指定的类
     * @param allClasses
     * @param c
     * @return
     */
    protected boolean contain(List<CtClass> allClasses, Class c) {
        String cPackageName = c.getPackage().getName();
        String cName = c.getName();
        for (CtClass ctClass: allClasses) {
            String packageName = ctClass.getPackageName();
            String name = ctClass.getName();
            if (StringUtils.equals(cPackageName, packageName) && StringUtils.equals(cName, name)) {
                return true;
            }
        }
        return false;
    }
}
