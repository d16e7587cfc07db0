@echo off
set JAVA_HOME=
INSTALL_DIR=c:\temp
