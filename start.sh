#!/usr/bin/env bash
# Construit la bibliothèque et l'exemple, lance le remplaçant du serveur d'états puis Payara Micro : http://localhost:8080/example/
set -e
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q -f example/pom.xml package
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=fish.payara.extras:payara-micro:6.2025.10 -DoutputDirectory=target
java stubs/ReportServer.java 8081 stubs &
trap "kill $!" EXIT
java -Denvironment=DEV -Dreport.server.host=localhost -Dreport.server.port=8081 -jar target/payara-micro-6.2025.10.jar --nocluster --port 8080 --deploy example/target/example.war
