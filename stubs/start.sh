#!/bin/bash
# Starts the stand-ins of stubs/ in the background: MongoDB (27017), Google sign-in (8081), Google Drive (8082)
cd "$(dirname "$0")"
npm ci --silent
mvn -q -f ../pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath
java -cp "$(cat ../target/classpath)" MongoServerMain.java > ../target/mongo.log &
node servers.mjs &
for port in 27017 8081 8082; do
    until (echo > /dev/tcp/localhost/$port) 2>/dev/null; do sleep 1; done
done
